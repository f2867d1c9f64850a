// Stand-in for the Umeng configure entry (UMConfigure.init; not served by Maven): keeps what init
// is given.
package com.g.b;

import android.content.Context;

public class a_2 {
    public static Context context;
    public static String appKey;
    public static String channel;
    public static int deviceType;
    public static String pushSecret;

    public static void a(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        a_2.context = context.getApplicationContext();
        a_2.appKey = appKey;
        a_2.channel = channel;
        a_2.deviceType = deviceType;
        a_2.pushSecret = pushSecret;
    }
}
