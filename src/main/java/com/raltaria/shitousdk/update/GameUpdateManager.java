/*
 * Decides whether an update applies by comparing the installed app's version code and the device
 * SDK level with a VersionInfo, then reports the result to the given Handler.
 */
package com.raltaria.shitousdk.update;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.raltaria.shitousdk.utils.CommonUtils;

public class GameUpdateManager {
    private Context mContext;
    private VersionInfo mVersionInfo;

    public GameUpdateManager(Context context, VersionInfo info) {
        mContext = context;
        mVersionInfo = info;
    }

    public void doUpdate(Handler handler) {
        long cur_vercode = CommonUtils.getAppVersionCode(mContext);
        int cur_osver = CommonUtils.getOsVersion();
        long remote_vercode = mVersionInfo.getVersion_code();
        int remote_osver = mVersionInfo.getOsver();
        // 比较游戏版本和系统版本，用消息标识号通知结果
        Message msg = new Message();
        // For example, remote 5 against local 4 with remote osver 21 on an SDK 28 device gives 1;
        // equal codes give 2. A local code of -1 (package info missing) makes any non-negative
        // remote code count as newer.
        if (remote_vercode > cur_vercode && remote_osver <= cur_osver) {
            msg.what = 1;
            handler.sendMessage(msg);
        } else {
            msg.what = 2;
            handler.sendMessage(msg);
        }
    }

    public void showUpdate() {
    }
}
