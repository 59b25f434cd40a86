/*
 * Covers the update flow from the launch screen. AppHost.release puts a release beside the
 * GameServer, and the check opens a dialog whose button 6001 downloads, verifies the md5, unzips
 * when needed and asks the installer. Cancel, failures and forced releases decide whether the
 * launch buttons become focusable. activity holds the current test's launch so the helpers can
 * read its views.
 */
package com.raltaria.shitousdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.raltaria.shitousdk.data.AppDownload;
import com.raltaria.shitousdk.main.ShiTouFirstActivity;
import com.raltaria.shitousdk.update.VersionInfo;
import com.raltaria.shitousdk.utils.CommonUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    /**
     * Version code 2 over the installed 1, osver 21 and model 0, the kind with a Cancel button;
     * forcedUpdateHasNoCancelAndBackFinishes uses model 1.
     */
    private static final String NEWER = "vercode=2\nosver=21\nmodel=0\n";

    private ShiTouFirstActivity activity;

    /** Launches against a server with the given release and waits for the update dialog. */
    private Dialog dialogFor(String props, String fileName, byte[] content) throws Exception {
        AppHost.release(data.getRoot(), props, fileName, content);
        AppHost.start(data.getRoot());
        activity = AppHost.launch();
        // The wait's outcome is not asserted, so a dialog that never appears reaches the caller as
        // null.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The dialog's Cancel button, or null where it has none. */
    private static TextView cancel(Dialog dialog) {
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, "取消", View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : (TextView) found.get(0);
    }

    private boolean buttonsFocusable() {
        return AppHost.screen(activity, 2).isFocusable() && AppHost.screen(activity, 3).isFocusable();
    }

    @Test
    public void newerReleaseOpensTheDialogWithUpdateFocused() throws Exception {
        Dialog dialog = dialogFor(NEWER, "up-2.0.apk", "package 2.0".getBytes());
        assertTrue(dialog.isShowing());
        assertEquals("立即更新", text(dialog, 6001));
        assertTrue(dialog.findViewById(6001).isFocused());
        assertNotNull(cancel(dialog));
        // While the dialog is up, the launch buttons stay unfocusable.
        assertFalse(AppHost.screen(activity, 2).isFocusable());
    }

    @Test
    public void updateDownloadsChecksMd5AndAsksTheInstaller() throws Exception {
        byte[] content = "package 2.0".getBytes();
        Dialog dialog = dialogFor(NEWER, "up-2.0.apk", content);
        dialog.findViewById(6001).performClick();
        assertTrue(AppHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent install = shadowOf(activity).getNextStartedActivity();
        File downloaded = new File(install.getData().getPath());
        // The file is named from the package name and version name: com.vellalio.up plus 2.0 plus
        // .apk.
        assertEquals(CommonUtils.getWriteableDownloadPath(activity) + "com.vellalio.up2.0.apk", downloaded.getPath());
        // Matching md5s show that the whole package arrived.
        assertEquals(CommonUtils.getMD5(new File(data.getRoot(), "releases/up-2.0.apk").getPath()), CommonUtils.getMD5(downloaded.getPath()));
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertFalse(dialog.isShowing());
        assertTrue(buttonsFocusable());
    }

    @Test
    public void zipPackageIsUnzippedBeforeInstall() throws Exception {
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("game/data.bin"));
            out.write("game data".getBytes());
        }
        Dialog dialog = dialogFor(NEWER, "up-2.0.zip", zip.toByteArray());
        dialog.findViewById(6001).performClick();
        assertTrue(AppHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        // The archive is unpacked under a folder named after the release id, 7 from
        // AppHost.release, keeping each entry's own path.
        File unzipped = new File(CommonUtils.getWriteableDownloadPath(activity) + "7/game/data.bin");
        assertEquals("game data", new String(Files.readAllBytes(unzipped.toPath())));
    }

    @Test
    public void updateAnswerWithFieldsTheCheckDoesNotReadStillOpensTheDialog() throws Exception {
        // The GameServer only prepares the device; the server from fake answers the check with
        // extra fields and an empty md5.
        AppHost.start(data.getRoot()).stop();
        HttpServer server = LaunchScreenTest.fake(200, "{\"code\":200,\"total\":1,\"data\":[{\"id\":7,\"sdkver\":\"1.0\","
                + "\"vercode\":2,\"vername\":\"2.0\",\"md5\":\"\",\"durl\":\"http://update.example/up-2.0.apk\","
                + "\"osver\":21,\"model\":0}],\"message\":\"\"}");
        activity = AppHost.launch();
        assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        server.stop(0);
    }

    @Test
    public void downloadAgainAfterACancelGetsTheWholePackage() throws Exception {
        File pkg = AppHost.release(data.getRoot(), NEWER, "up-2.0.apk", new byte[2048]);
        AppHost.start(data.getRoot());
        VersionInfo info = new VersionInfo();
        // Any host works, since the proxy sends the request to the GameServer.
        info.setUpdate_url("http://update.example/releases/up-2.0.apk");
        info.setPacketname("com.vellalio.up");
        info.setVersionName("2.0");
        info.setMd5(CommonUtils.getMD5(pkg.getPath()));
        AtomicReference<String> result = new AtomicReference<>();
        AppDownload download = new AppDownload(RuntimeEnvironment.getApplication(), info);
        download.setAppDownloadListener(new AppDownload.IDownLoad() {
            public void onCancle() {}
            public void onDownloadError(File file) { result.set("error"); }
            public void onDownloaded(File file) { result.set(file.getName()); }
            public void onDownloading(int progress, int speed) {}
            public void onSdcardNotFound() { result.set("no sd card"); }
        });
        // A cancel before any download must not cut the next one short; the md5 from the served
        // file only matches if all 2048 bytes arrive.
        download.downLoadCancle();
        download.downLoad();
        assertTrue(AppHost.waitFor(() -> result.get() != null));
        assertEquals("com.vellalio.up2.0.apk", result.get());
    }

    @Test
    public void noDialogWithoutANewerReleaseForThisSystem() throws Exception {
        AppHost.start(data.getRoot());
        // First comes no release at all, then one whose osver 99 does not fit this system; neither
        // may open a dialog.
        for (String release : new String[] {null, "vercode=2\nosver=99\nmodel=0\n"}) {
            if (release != null) {
                AppHost.release(data.getRoot(), release, "up-2.0.apk", "p".getBytes());
            }
            activity = AppHost.launch();
            assertTrue(release, AppHost.waitFor(this::buttonsFocusable));
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unreachableOrFailingUpdateServerEnablesTheButtons() throws Exception {
        // Stopping the GameServer leaves the proxy on a closed port, so the check cannot connect;
        // after that, a server from fake answers 500.
        AppHost.start(data.getRoot()).stop();
        activity = AppHost.launch();
        assertTrue(AppHost.waitFor(this::buttonsFocusable));

        LaunchScreenTest.fake(500, "");
        activity = AppHost.launch();
        assertTrue(AppHost.waitFor(this::buttonsFocusable));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void badDownloadOffersRetryAndCancel() throws Exception {
        Dialog dialog = dialogFor(NEWER, "up-2.0.apk", "package 2.0".getBytes());
        // Changing the served file after the check makes the downloaded package disagree with the
        // md5 the check received.
        Files.write(new File(data.getRoot(), "releases/up-2.0.apk").toPath(), "changed since the check".getBytes());
        dialog.findViewById(6001).performClick();
        // The update button then turns into 重新下载 for a retry.
        assertTrue(AppHost.waitFor(() -> text(dialog, 6001).equals("重新下载")));
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, cancel(dialog).getVisibility());
        assertTrue(cancel(dialog).isFocusable());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cancelEnablesTheButtons() throws Exception {
        Dialog dialog = dialogFor(NEWER, "up-2.0.apk", "package 2.0".getBytes());
        cancel(dialog).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(buttonsFocusable());
    }

    @Test
    public void forcedUpdateHasNoCancelAndBackFinishes() throws Exception {
        Dialog dialog = dialogFor("vercode=2\nosver=21\nmodel=1\n", "up-2.0.apk", "package 2.0".getBytes());
        // Model 1 gives a dialog with no Cancel, and Back finishes the launch activity.
        assertNull(cancel(dialog));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertFalse(buttonsFocusable());
    }

    @Test
    public void packageAlreadyDownloadedInstallsAtOnce() throws Exception {
        byte[] content = "package 2.0".getBytes();
        Dialog dialog = dialogFor(NEWER, "up-2.0.apk", content);
        File local = new File(CommonUtils.getWriteableDownloadPath(activity) + "com.vellalio.up2.0.apk");
        // The package already sits where the download would put it, with the same content, so the
        // click starts the installer at once and is checked without waiting.
        Files.write(local.toPath(), content);
        dialog.findViewById(6001).performClick();
        assertEquals(local.getPath(), shadowOf(activity).getNextStartedActivity().getData().getPath());
        assertFalse(dialog.isShowing());
    }
}
