/*
 * Drives the launch activity against the GameServer or a server from fake set as proxy. It checks
 * the buttons and layout, the stored channel, the started service, the start log and its error
 * codes, the help image cache with its md5 check, and what the two buttons open. Each test works
 * in its own temporary data folder. waitFor stands between a launch and any check of results
 * posted from background threads.
 */
package com.raltaria.shitousdk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltaria.shitousdk.data.DACLog;
import com.raltaria.shitousdk.main.ShiTouFirstActivity;
import com.raltaria.shitousdk.main.ShiTouService;
import com.raltaria.shitousdk.utils.CommonUtils;
import com.sun.net.httpserver.HttpServer;
import com.vellalio.up.simulator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import stubs.server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchScreenTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();


    @Test
    public void launchScreenShowsButtonsStoresChannelAndStartsService() throws Exception {
        AppHost.start(data.getRoot());
        ShiTouFirstActivity activity = AppHost.launch();
        assertEquals("进入游戏", ((TextView) AppHost.screen(activity, 2)).getText().toString());
        assertEquals("更多游戏", ((TextView) AppHost.screen(activity, 3)).getText().toString());
        // Checked right after setup without waiting, so the channel is stored and the service
        // started during the activity's creation.
        assertEquals("示例渠道", activity.getSharedPreferences("config", Activity.MODE_PRIVATE).getString("channel", null));
        assertEquals(ShiTouService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // No release is served: the buttons take focus once the check has answered.
        assertTrue(AppHost.waitFor(() -> AppHost.screen(activity, 2).isFocusable() && AppHost.screen(activity, 3).isFocusable()));
        // Besides focus, an empty release check must leave no dialog behind.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land-mdpi")
    public void launchScreenHasNoTitleBarAndShowsBothButtonsWhole() throws Exception {
        AppHost.start(data.getRoot());
        ShiTouFirstActivity activity = AppHost.launch();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, activity.getActionBar());
        for (int i = 2; i <= 3; i++) {
            View button = AppHost.screen(activity, i);
            int[] at = new int[2];
            button.getLocationOnScreen(at);
            // Equal heights mean the layout did not shrink a button; the bounds check means no
            // part of it lies off screen.
            assertEquals(button.getLayoutParams().height, button.getHeight());
            assertTrue(at[1] + button.getHeight() <= 720 && at[0] + button.getWidth() <= 1280);
        }
    }

    @Test
    public void startLogSendsTheDecryptedRecord() throws Exception {
        GameServer server = AppHost.start(data.getRoot());
        AppHost.launch();
        // The server keeps the start log's fields in readable form, so the check can look for the
        // package, version and channel.
        assertTrue(AppHost.waitFor(() -> server.records.stream().anyMatch(r -> r.startsWith("log {"))));
        String record = server.records.stream().filter(r -> r.startsWith("log {")).findFirst().get();
        assertTrue(record, record.contains("packet=com.vellalio.up") && record.contains("vername=1.0")
                && record.contains("vercode=1") && record.contains("channel=示例渠道"));
    }

    @Test
    public void startLogAnsweredWith5xxOrUnreachableCallsTheErrorCallback() throws Exception {
        // -1 marks that no error has been reported yet, which sets it apart from a later code of
        // 0.
        AtomicInteger error = new AtomicInteger(-1);
        DACLog log = new DACLog(CommonUtils.getDACLogInfo(RuntimeEnvironment.getApplication()));
        log.setAppDownloadListener(new DACLog.IDACLog() {
            public void onCancle() {}
            public void onIDACLogError(int code) { error.set(code); }
            public void onIDACLoged(int code) {}
        });
        // Every request gets 500, which onIDACLogError reports as 5.
        HttpServer failing = fake(500, "");
        log.sendLog();
        assertTrue(AppHost.waitFor(() -> error.get() == 5));
        // Stopping this server leaves the proxy pointing at a closed port, so the next send cannot
        // connect and reports 0.
        failing.stop(0);
        log.sendLog();
        assertTrue(AppHost.waitFor(() -> error.get() == 0));
    }

    @Test
    public void helpImageIsCachedAndShownAlsoOffline() throws Exception {
        new File(data.getRoot(), "help").mkdirs();
        File served = new File(data.getRoot(), "help/com.vellalio.up.png");
        BufferedImage image = new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB);
        // An image whose md5 starts with 0, which a shortened hex form would lose.
        for (int rgb = 0; !CommonUtils.getMD5(served.getPath()).startsWith("0"); rgb++) {
            // Changing the first pixel's colour each round gives a new file and so a new md5.
            image.setRGB(0, 0, rgb);
            ImageIO.write(image, "png", served);
        }
        GameServer server = AppHost.start(data.getRoot());
        ShiTouFirstActivity activity = AppHost.launch();
        ImageView help = (ImageView) AppHost.screen(activity, 1);
        assertTrue(AppHost.waitFor(() -> help.getDrawable() != null));
        File cached = new File(activity.getCacheDir(), "game_help.jpg");
        // The cache holds the served bytes unchanged, under the name game_help.jpg even though the
        // file is a PNG.
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(cached.toPath()));
        server.stop();

        fake(404, "").stop(0); // nothing listens on the proxy's port any more
        // Offline, the second launch can only take the image from that cache.
        ShiTouFirstActivity offline = AppHost.launch();
        assertTrue(AppHost.waitFor(() -> ((ImageView) AppHost.screen(offline, 1)).getDrawable() != null));
    }

    @Test
    public void helpImageWithWrongMd5IsNotKept() throws Exception {
        // Starting and stopping the GameServer sets up the device. The server from fake then takes
        // over the proxy and answers every request, the image download included, with the same
        // JSON, so the downloaded bytes cannot match the md5 it gives.
        AppHost.start(data.getRoot()).stop();
        HttpServer lying = fake(200, "{\"code\":200,\"data\":[{\"md5\":\"00112233445566778899AABBCCDDEEFF\","
                + "\"img\":\"http://api.gamehub.example/help.png\"}]}");
        ShiTouFirstActivity activity = AppHost.launch();
        assertTrue(AppHost.waitFor(() -> AppHost.screen(activity, 2).isFocusable()));
        // Gives the image download time to finish after the buttons are enabled, so absent files
        // do not just mean a download still under way.
        Thread.sleep(300);
        assertFalse(new File(activity.getCacheDir(), "game_help.jpg").exists());
        assertFalse(new File(activity.getCacheDir(), "game_help_temp.jpg").exists());
        assertEquals(null, ((ImageView) AppHost.screen(activity, 1)).getDrawable());
        lying.stop(0);
    }

    @Test
    public void enterGameOpensTheSimulatorWithItsGlView() throws Exception {
        AppHost.start(data.getRoot());
        ShiTouFirstActivity activity = AppHost.launch();
        AppHost.screen(activity, 2).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(simulator.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the started intent, so the simulator is built from it by hand.
        simulator game = Robolectric.buildActivity(simulator.class, started).setup().get();
        assertTrue(((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0) instanceof Cocos2dxGLSurfaceView);
    }

    @Test
    public void moreGamesInstallsTheBundledGameWhenItIsMissing() throws Exception {
        AppHost.start(data.getRoot());
        ShiTouFirstActivity activity = AppHost.launch();
        AppHost.screen(activity, 3).performClick();
        // Startable only because AppHost.start registered the package installer for this type
        // while activity checking is on.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The bundled APK is copied from assets into the cache first, and the intent points at
        // that copy.
        File apk = new File(activity.getCacheDir(), "shitougame.apk");
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());
        try (InputStream asset = activity.getAssets().open("shitou/shitougame.apk")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(apk.toPath()));
        }
    }

    /** A server that gives every request the same answer, set as the proxy. */
    static HttpServer fake(int code, String body) throws Exception {
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(UTF_8);
            // -1 tells HttpServer that no body follows; otherwise the exact length is declared
            // before writing.
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        fake.start();
        // Takes over the proxy from whatever server held it before.
        AppHost.proxy(fake.getAddress().getPort());
        return fake;
    }
}
