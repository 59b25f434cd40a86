/*
 * Stores update-related settings in the SharedPreferences file named in the constructor
 * ("stone_update_share" by default): the previous version's name, code, channel, log, model and
 * update flag, the last launch time, two path settings and a VALUE_UMENG_* flag. Each setter
 * writes one key and calls commit(), which saves to disk synchronously before returning. Each
 * getter supplies a default when its key is missing.
 */
package com.raltaria.shitousdk.data;

import android.content.Context;

import com.raltaria.shitousdk.main.SharedPreferencesFactory;
import com.raltaria.shitousdk.utils.MountManager;

public class AppUpdatePreference extends SharedPreferencesFactory {
    public static final String SHARED_NAME = "stone_update_share";
    public static final String STONE_GAME_DOWN_PATH = "stone_game_down_path";
    public static final String STONEGAME_UPDATEPATH = "stonegame_updatapath";
    /**
     * Values for KEY_UMENG_UPDATE; -2 is what getFlagForUmeng returns before any flag has been
     * stored.
     */
    public static final int VALUE_UMENG_DEFAULT = -2;
    public static final int VALUE_UMENG_NO_UPDATE = -1;
    public static final int VALUE_UMENG_UPDATED = 0;
    /**
     * Key strings are stored exactly as written, so changing one would stop values already saved
     * under the old key from being found.
     */
    public static final String KEY_VERTION_NAME = "stone_update_version_name";
    public static final String KEY_LAUNCH_TIME = "stone_update_launch_time";
    public static final String KEY_VERSION_CODE = "stone_update_version_code";
    public static final String KEY_VERSION_ISUPDATE = "stone_verion_isupdate";
    public static final String KEY_VERSION_DOWNLOADED_UPDATELOG = "update_stone_log";
    public static final String KEY_VERSION_CHANNEL = "stone_version_channel";
    public static final String KEY_VERDION_MODEL = "update_stone_model";
    public static final String KEY_UMENG_UPDATE = "stone_umeng_update_ok";

    public AppUpdatePreference(Context curContext) {
        super(curContext, SHARED_NAME);
    }

    /**
     * Lets callers keep the same keys in a separate preferences file.
     */
    public AppUpdatePreference(Context curContext, String fileName) {
        super(curContext, fileName);
    }

    public void setStoneGameUpdatePath(String configInfo) {
        getSharedPreferences().edit().putString(STONEGAME_UPDATEPATH, configInfo).commit();
    }

    public String getStoneGameUpdatePath() {
        return getSharedPreferences().getString(STONEGAME_UPDATEPATH, null);
    }

    public String getStoneGameDownPaht() {
        // Falls back to MountManager.getSDcardMountsPath() when no path has been saved; the
        // fallback is evaluated on every call and is never stored.
        return getSharedPreferences().getString(STONE_GAME_DOWN_PATH, MountManager.getSDcardMountsPath());
    }

    public void setStoneGameDownPaht(String configInfo) {
        getSharedPreferences().edit().putString(STONE_GAME_DOWN_PATH, configInfo).commit();
    }

    public int getPreVersionModel() {
        // Returns 1 when no model has been stored.
        return getSharedPreferences().getInt(KEY_VERDION_MODEL, 1);
    }

    public void setPreVersinModel(int model) {
        getSharedPreferences().edit().putInt(KEY_VERDION_MODEL, model).commit();
    }

    public String getPreVersionChannel() {
        // Missing string values come back as an empty string, unlike getStoneGameUpdatePath, which
        // returns null.
        return getString(KEY_VERSION_CHANNEL, "");
    }

    public void setPreVersionChannel(String channel) {
        getSharedPreferences().edit().putString(KEY_VERSION_CHANNEL, channel).commit();
    }

    public String getPreVersionLog() {
        return getString(KEY_VERSION_DOWNLOADED_UPDATELOG, "");
    }

    public void setPreVersionLog(String preVersionLog) {
        getSharedPreferences().edit().putString(KEY_VERSION_DOWNLOADED_UPDATELOG, preVersionLog).commit();
    }

    public String getPreVersionName() {
        return getString(KEY_VERTION_NAME, "");
    }

    public void setPreIsUpdate(boolean update) {
        getSharedPreferences().edit().putBoolean(KEY_VERSION_ISUPDATE, update).commit();
    }

    public boolean getPrePreIsUpdate() {
        return getSharedPreferences().getBoolean(KEY_VERSION_ISUPDATE, false);
    }

    public void setPreVersionCode(long onlineVersionCode) {
        getSharedPreferences().edit().putLong(KEY_VERSION_CODE, onlineVersionCode).commit();
    }

    public Long getPreVersionCode() {
        // The stored long is boxed into a Long; 0 means no version code has been saved.
        return getSharedPreferences().getLong(KEY_VERSION_CODE, 0L);
    }

    public long getPreSavedLaunchTime() {
        // 0 when no launch time has been saved; setLaunchTime stores whatever value the caller
        // passes.
        return getSharedPreferences().getLong(KEY_LAUNCH_TIME, 0L);
    }

    public int getFlagForUmeng() {
        return getSharedPreferences().getInt(KEY_UMENG_UPDATE, VALUE_UMENG_DEFAULT);
    }

    public void setFlagForUmeng(int flag) {
        getSharedPreferences().edit().putInt(KEY_UMENG_UPDATE, flag).commit();
    }

    private String getString(String key, String defValue) {
        return getSharedPreferences().getString(key, defValue);
    }

    public void setVersionName(String onlineVersionName) {
        getSharedPreferences().edit().putString(KEY_VERTION_NAME, onlineVersionName).commit();
    }

    public void setLaunchTime(long mLaunchTime) {
        getSharedPreferences().edit().putLong(KEY_LAUNCH_TIME, mLaunchTime).commit();
    }
}
