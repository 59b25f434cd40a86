/*
 * Robolectric tests of the SDK's storage, start-log, crypto and update helpers, most of them
 * starting the app host on a fresh temporary folder. The storage test expects the selected
 * internal card with a shitougame folder to come first. With the card's stats removed, it then
 * expects the cache folder, opened to rwxr-xr-x. The log test reads back what the stub game server
 * recorded, and the update test accepts a downloaded package only when its MD5 matches.
 */
package com.raltaria.shitousdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.raltaria.shitousdk.data.DACLogFactory;
import com.raltaria.shitousdk.data.DACLogInfo;
import com.raltaria.shitousdk.data.HttpEventHandler;
import com.raltaria.shitousdk.update.VersionInfo;
import com.raltaria.shitousdk.utils.CommonUtils;
import com.raltaria.shitousdk.utils.MountsUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * JUnit gives each test a new empty folder and deletes it afterwards; its root is what
     * AppHost.start receives.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storageListsTheSdCardSelectedAndDownloadsThere() throws Exception {
        AppHost.start(data.getRoot());
        List<Map<String, Object>> mounts = MountsUtils.getMountsInfo(context);
        String sd = Environment.getExternalStorageDirectory().getPath();
        assertEquals("内置SD卡", mounts.get(0).get("positionName"));
        assertEquals(sd, mounts.get(0).get("path"));
        assertEquals(true, mounts.get(0).get("selected"));
        // A size other than the zero-byte text needs StatFs to report a size for the card at this
        // point.
        assertNotEquals("0B", mounts.get(0).get("totalValue"));
        assertEquals(sd + "/shitougame/", MountsUtils.checkMountsPath(context));

        // No SD card and no USB storage: the cache folder, which other apps may read but not write.
        ShadowStatFs.unregisterStats(sd);
        File cache = new File(context.getCacheDir(), "shitougame");
        cache.mkdirs();
        // Owner-only at first, so the final check shows that checkMountsPath itself widened it:
        // everyone may read and enter, only the owner may write.
        Files.setPosixFilePermissions(cache.toPath(), PosixFilePermissions.fromString("rwx------"));
        assertEquals(cache.getPath() + "/", MountsUtils.checkMountsPath(context));
        // Awaited rather than read at once; the wait's result is ignored because the next
        // assertion fails anyway if the mode never changes.
        AppHost.waitFor(() -> !mode(cache).equals("rwx------"));
        assertEquals("rwxr-xr-x", mode(cache));
    }

    /**
     * Turns the checked IOException into an AssertionError so the wait condition above can call
     * it.
     */
    private static String mode(File file) {
        try {
            return PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath()));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void dacLogFactoryPostsTheRecordFields() throws Exception {
        GameServer server = AppHost.start(data.getRoot());
        AtomicBoolean answered = new AtomicBoolean();
        DACLogFactory factory = new DACLogFactory(context);
        factory.setHttpEventHandler(new HttpEventHandler<DACLogInfo>() {
            public void HttpFailHandler() {}
            // Only success sets the flag, so a failed request leaves the wait unmet and the
            // assertTrue fails.
            public void HttpSucessHandler(DACLogInfo result) { answered.set(true); }
        });
        factory.DownloaDatas();
        assertTrue(AppHost.waitFor(answered::get));
        // Assumes the log POST is the first thing the server recorded. The server keeps a POST
        // body as its parsed map, so packet=com.vellalio.up&vercode=1 is recorded as log POST
        // {packet=com.vellalio.up, vercode=1}.
        String record = server.records.get(0);
        assertTrue(record, record.startsWith("log POST {") && record.contains("packet=com.vellalio.up")
                && record.contains("vercode=1") && record.contains("model=1"));
    }

    @Test
    public void encryptThenDecryptGivesTheTextBack() {
        String text = "model=1&timestamp=2026/12/16/10:00:00&channel=渠道";
        String hex = CommonUtils.encrypt(text);
        // Uppercase hex in whole groups of 16 digits, that is whole 8-byte blocks.
        assertTrue(hex, hex.matches("([0-9A-F]{16})+"));
        assertEquals(text, CommonUtils.decrypt(hex));
    }

    @Test
    public void installPackagePathNeedsTheFileWithItsMd5() throws Exception {
        AppHost.start(data.getRoot());
        VersionInfo info = new VersionInfo();
        info.setUpdate_url("http://update.example/releases/up-2.0.apk");
        info.setPacketname("com.vellalio.up");
        info.setVersionName("2.0");
        // Named packet name then version name, com.vellalio.up2.0.apk, not after the URL's
        // up-2.0.apk; the download path is joined with no separator, so it must end with one.
        File local = new File(CommonUtils.getWriteableDownloadPath(context) + "com.vellalio.up2.0.apk");
        info.setMd5("00112233445566778899AABBCCDDEEFF");
        assertNull(CommonUtils.getInstallPackagePath(context, info));
        Files.write(local.toPath(), "package 2.0".getBytes());
        // The file exists now but its digest differs from the one set, so the result is still
        // null.
        assertNull(CommonUtils.getInstallPackagePath(context, info));
        info.setMd5(CommonUtils.getMD5(local.getPath()));
        assertEquals(local.getPath(), CommonUtils.getInstallPackagePath(context, info));
    }
}
