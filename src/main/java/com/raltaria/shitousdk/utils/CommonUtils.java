/*
 * Static helpers that the update flow uses to describe the running app and device and to find and
 * verify a downloaded package. Version name, version code and package name all come from one
 * PackageManager lookup, and getDACLogInfo combines them with the device id and SDK level into a
 * log record. getInstallPackagePath builds the expected file name inside the download folder,
 * checks that it stays inside that folder, and accepts it only if its MD5 hex matches the record's
 * md5. encrypt and decrypt wrap DesUtils and return null on any failure.
 */
package com.raltaria.shitousdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.raltaria.shitousdk.data.DACLogInfo;
import com.raltaria.shitousdk.update.VersionInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class CommonUtils {

    private static final String TAG = "CommonUtils";

    /**
     * Returns the uppercase hex MD5 of the file, the text "no file" when the path does not exist,
     * and null when reading fails or MD5 is unavailable.
     */
    public static String getMD5(String filepath) {
        File f = new File(filepath);
        if (!f.exists()) {
            return "no file";
        }

        FileInputStream fis = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(f);
            // Reads in 8 KB blocks, so large packages never need to fit in memory at once.
            byte[] buffer = new byte[8192];
            System.out.println("start calc md5");
            int length = -1;
            while ((length = fis.read(buffer)) != -1) {
                md.update(buffer, 0, length);
            }
            System.out.println("end calc md5");
            return bytesToString(md.digest());
        } catch (IOException ex) {
            Logger.getLogger(CommonUtils.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(CommonUtils.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    Logger.getLogger(CommonUtils.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Each byte becomes two uppercase hex digits, so a 16-byte MD5 digest gives a 32-character
     * string.
     */
    public static String bytesToString(byte[] data) {
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                            'A', 'B', 'C', 'D', 'E', 'F'};
        //一个byte为8位，可用两个十六进制位标识
        char[] temp = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            byte b = data[i];
            //使用移位与按位与取出高低四位
            temp[i * 2] = hexDigits[b >>> 4 & 0x0f];
            temp[i * 2 + 1] = hexDigits[b & 0x0f];
        }
        return new String(temp);
    }

    public static String getWriteableDownloadPath(Context context) {
        String strPath = MountsUtils.checkMountsPath(context);

        File file = new File(strPath);
        if (!file.exists()) {
            file.mkdir();
        }

        // The mount path is joined directly to "gameupdate/", so it must already end with a
        // separator.
        strPath += "gameupdate/";
        file = new File(strPath);
        if (!file.exists()) {
            file.mkdir();
        }
        return strPath;
    }

    /**
     * Fills a log record; sdkver, channel and timestamp are left empty and model is always 1.
     */
    public static DACLogInfo getDACLogInfo(Context context) {
        DACLogInfo info = new DACLogInfo();
        info.uuid = getDeviceInfo(context);
        info.device = Build.MODEL;
        info.packet = initPackInfo(context).packageName;
        info.sdkver = "";//SDK版本号
        info.vername = getAppVersionName(context);
        info.vercode = String.valueOf(getAppVersionCode(context));
        info.osver = String.valueOf(getOsVersion());
        info.channel = "";//渠道号
        info.timestamp = "";//时间戳
        info.model = 1;
        return info;
    }

    /**
     * 获取设备唯一标识
     */
    public static String getDeviceInfo(Context context) {
        // Tries the telephony device id first, then the Wi-Fi MAC address, then ANDROID_ID; any
        // exception during the first two lookups falls straight back to ANDROID_ID.
        String deviceId = null;
        try {
            // 获得一个TelephonyManager实例，并向TelephonyManager对象请求IMEI码
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            String mac = wifi.getConnectionInfo().getMacAddress();
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = mac;
            }
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = Settings.Secure.getString(
                        context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
        } catch (Exception e) {
            e.printStackTrace();
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    /**
     * 拿包的信息
     */
    private static PackageInfo initPackInfo(Context mContext) {
        // Returns null when the package manager cannot find this app's own package.
        PackageInfo packInfo = null;
        PackageManager packageManager = mContext.getPackageManager();
        try {
            packInfo = packageManager.getPackageInfo(mContext.getPackageName(),0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packInfo;
    }

    public static String getAppVersionName(Context context) {
        PackageInfo packInfo = initPackInfo(context);
        String versionName = null;
        if (packInfo != null) {
            versionName = packInfo.versionName;
        }
        return versionName;
    }

    public static long getAppVersionCode(Context context) {
        PackageInfo packInfo = initPackInfo(context);
        // -1 marks that no package info was found.
        long versionCode = -1;
        if (packInfo != null) {
            versionCode = packInfo.versionCode;
        }
        return versionCode;
    }

    /**
     * 获取系统版本号
     */
    public static int getOsVersion() {
        int osversion = android.os.Build.VERSION.SDK_INT;
        return osversion;
    }

    /**
     * 获取游戏包路径 并校验md5
     *
     * @return null 失败
     */
    public static String getInstallPackagePath(Context context, VersionInfo mVersionInfo) {
        String uri = mVersionInfo.getUpdate_url();
        // Keeps the last four characters of the URL as the file extension, for example ".apk" from
        // "game.apk"; a URL shorter than four characters makes substring throw.
        String temp = uri.substring(uri.length() - 4, uri.length());
        String downloadDir = CommonUtils.getWriteableDownloadPath(context);
        // With packetname "com.a.b" and versionName "0.1" the file is "gameupdate/com.a.b0.1.apk"
        // under the mount path.
        String mDownloadDestination = downloadDir + mVersionInfo.getPacketname()
                + mVersionInfo.getVersionName() + temp;
        File f = new File(mDownloadDestination);
        // Rejects names whose parts, such as "../", would resolve to a place outside the download
        // folder.
        if (!isInsideDirectory(new File(downloadDir), f)) {
            LogUtils.e("devuser2", "invalid file path");
            return null;
        }
        String mMD5 = CommonUtils.getMD5(mDownloadDestination);
        String md5 = mVersionInfo.getMd5();
        if (f.exists()) {
            // The comparison is case-sensitive, so the server md5 must be uppercase hex to match.
            if (!mMD5.equals(md5)) {
                LogUtils.e("devuser2", "md5 error");
                return null;
            }
        } else {
            LogUtils.e("devuser2", "file not exsit");
            return null;
        }

        return mDownloadDestination;
    }

    /**
     * Compares canonical paths, so links and ".." are resolved before the prefix test.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            if (!dirPath.endsWith(File.separator)) {
                // Adding the separator stops a sibling such as "gameupdate2" from passing as a
                // prefix of "gameupdate".
                dirPath += File.separator;
            }
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    /**
     * Returns null if DesUtils throws; the exception is only logged at debug level.
     */
    public static String decrypt(String str) {
        String result = null;
        try {
            DesUtils desUtils = new DesUtils();
            result = desUtils.decrypt(str);
        } catch (Exception e) {
            Log.d(TAG, "Exception by decrypt()", e);
        }
        return result;
    }

    public static String encrypt(String str) {
        String result = null;
        try {
            DesUtils desUtils = new DesUtils();
            result = desUtils.encrypt(str);
        } catch (Exception e) {
            Log.d(TAG, "Exception by encrypt()", e);
        }
        return result;
    }
}
