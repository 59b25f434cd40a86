/*
 * Checks the simulator activity. Its start sends one device report to the GameServer carrying the
 * key RandKey has stored, even when the phone state permission is denied. NDKFile reads bundled
 * assets by path, with or without a leading slash.
 */
package com.raltaria.shitousdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.raltaria.shitousdk.utils.CommonUtils;

import com.vellalio.up.NDKFile;
import com.vellalio.up.RandKey;
import com.vellalio.up.simulator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import stubs.server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void deviceReportSendsTheStoredRandomKeyOnce() throws Exception {
        GameServer server = AppHost.start(data.getRoot());
        Robolectric.buildActivity(simulator.class).setup();
        // The stored key is read only after the server has recorded a request.
        assertTrue(AppHost.waitFor(() -> !server.records.isEmpty()));
        RandKey key = new RandKey();
        key.loadDate();
        assertEquals(36, key.getKey().length());
        // Leaves time for any second report to arrive, so a count of one also proves nothing was
        // sent twice.
        Thread.sleep(300);
        String[] reports = server.records.stream().filter(r -> r.startsWith("report")).toArray(String[]::new);
        assertEquals(1, reports.length);
        String report = reports[0];
        assertTrue(report, report.startsWith("report {") && report.contains("imei=" + key.getKey())
                && report.contains("channelId=5") && report.contains("gameId=1"));
    }

    @Test
    public void deniedImeiFallsBackToTheAndroidIdAndTheRandomKey() throws Exception {
        GameServer server = AppHost.start(data.getRoot());
        Context context = RuntimeEnvironment.getApplication();
        // Without the permission, getDeviceInfo falls back to the Android id set below; the report
        // must still carry the RandKey value, not that id.
        shadowOf(context.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        assertEquals("a1b2c3d4e5f60718", CommonUtils.getDeviceInfo(context));

        Robolectric.buildActivity(simulator.class).setup();
        assertTrue(AppHost.waitFor(() -> !server.records.isEmpty()));
        RandKey key = new RandKey();
        key.loadDate();
        assertTrue(server.records.get(0), server.records.get(0).contains("imei=" + key.getKey()));
    }

    @Test
    public void ndkFileReadsAnAssetWithOrWithoutLeadingSlash() throws Exception {
        Robolectric.buildActivity(simulator.class).setup();
        try (InputStream plain = NDKFile.getInputStream("shitou/Config");
             InputStream slashed = NDKFile.getInputStream("/shitou/Config")) {
            String text = new String(plain.readAllBytes(), "UTF-8");
            assertTrue(text, text.contains("\"channel\""));
            // The leading slash makes no difference: both streams yield the same text.
            assertEquals(text, new String(slashed.readAllBytes(), "UTF-8"));
        }
    }
}
