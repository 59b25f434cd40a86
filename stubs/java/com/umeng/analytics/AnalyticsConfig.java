// Stand-in for the Umeng analytics SDK's AnalyticsConfig: the served jars lack setAppkey and
// setChannel. It only keeps the values; nothing is sent anywhere.
package com.umeng.analytics;

public class AnalyticsConfig {
    static String appkey;
    static String channel;

    public static void setAppkey(String key) {
        appkey = key;
    }

    public static void setChannel(String value) {
        channel = value;
    }
}
