// Stand-in for the Umeng analytics SDK's MobclickAgent: it logs the page's resume and pause
// with the kept app key and channel; nothing is sent anywhere.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onResume(Context context) {
        Log.d(TAG, "onResume " + context.getClass().getSimpleName() + " appkey=" + AnalyticsConfig.appkey
                + " channel=" + AnalyticsConfig.channel);
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause " + context.getClass().getSimpleName());
    }
}
