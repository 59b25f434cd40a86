/*
 * Prepares each test's world. start runs a GameServer on a free port, routes the app's HTTP
 * traffic to it through the proxy properties, and gives the device mounted storage and a package
 * installer. release lays out a newer release in the server's data folder, and launch opens the
 * launcher activity. screen and waitFor let tests read its views once background work has reported
 * back on the main looper.
 */
package com.raltaria.shitousdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.raltaria.shitousdk.main.ShiTouFirstActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.server.GameServer;

/** The host's part: the stand-in server as HTTP proxy, and the device's state. */
public final class AppHost {

    public static GameServer start(File dataDir) throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getPort.
        GameServer server = new GameServer(0, dataDir);
        proxy(server.getPort());
        // Mounted external storage with 512 free blocks of 1024 bytes each, so the app finds room
        // to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1024, 512, 512);
        // With activity checking on, starting an intent that nothing resolves throws, which is why
        // the installer below is registered for APK views.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The device's package installer.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        IntentFilter install = new IntentFilter(Intent.ACTION_VIEW);
        install.addCategory(Intent.CATEGORY_DEFAULT);
        install.addDataType("application/vnd.android.package-archive");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(installer, install);
        return server;
    }

    public static void proxy(int port) {
        // These properties apply to plain-HTTP URLs whatever host they name; each call replaces
        // the port, so the server started last receives every later request.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Writes DATA_DIR's release of the app with its package file. */
    public static File release(File dataDir, String props, String fileName, byte[] content) throws Exception {
        File pkg = new File(dataDir, "releases/" + fileName);
        pkg.getParentFile().mkdirs();
        Files.write(pkg.toPath(), content);
        // The properties give id 7, version name 2.0 and the package's path; props is appended, so
        // its keys complete the release.
        Files.write(new File(dataDir, "releases/com.vellalio.up.properties").toPath(),
                ("id=7\nvername=2.0\nfile=releases/" + fileName + "\n" + props).getBytes("UTF-8"));
        return pkg;
    }

    public static ShiTouFirstActivity launch() {
        return Robolectric.buildActivity(ShiTouFirstActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** The launch screen's views: 1 help image, 2 "进入游戏", 3 "更多游戏". */
    public static View screen(Activity activity, int index) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    /** Idles the main looper until the condition holds, for ten seconds at most. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms make the ten seconds; the last idle and check catch work posted just
        // before the limit.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
