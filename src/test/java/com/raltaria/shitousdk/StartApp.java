/*
 * Runs one whole start without assertions. The GameServer reads the checked-in stubs/data folder,
 * relative to the working directory. After the wait, the test prints the launch screen, any update
 * dialog and every record the server kept.
 */
package com.raltaria.shitousdk;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltaria.shitousdk.main.ShiTouFirstActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import stubs.server.GameServer;

/**
 * The start: launches the launcher activity against the stand-in server with stubs/data and
 * prints what the screen shows and what the server received. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        GameServer server = AppHost.start(new File("stubs/data"));
        ShiTouFirstActivity activity = AppHost.launch();
        ImageView help = (ImageView) AppHost.screen(activity, 1);
        // Waits for at least three records, the help image and the end of the update check, shown
        // by either a dialog or focusable buttons. The result is ignored, so after ten seconds it
        // prints whatever state was reached.
        AppHost.waitFor(() -> server.records.size() >= 3 && help.getDrawable() != null
                && (ShadowDialog.getLatestDialog() != null || AppHost.screen(activity, 2).isFocusable()));
        System.out.println("== launch screen");
        System.out.println("help image set: " + (help.getDrawable() != null));
        for (int i = 2; i <= 3; i++) {
            TextView button = (TextView) AppHost.screen(activity, i);
            System.out.println("button \"" + button.getText() + "\" focusable: " + button.isFocusable());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ShadowDialog keeps the latest dialog even once dismissed, so isShowing decides whether
        // it is printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== update dialog");
            print(dialog.getWindow().getDecorView(), dialog.getCurrentFocus());
        }
        System.out.println("== the server received");
        for (String line : server.records) {
            System.out.println(line);
        }
        server.stop();
    }

    private static void print(View view, View focus) {
        // Walks the tree depth first, printing each visible TextView, buttons included, and
        // marking the one holding focus.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println("\"" + ((TextView) view).getText() + "\"" + (view == focus ? " (focused)" : ""));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), focus);
            }
        }
    }
}
