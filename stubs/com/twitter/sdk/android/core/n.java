// Stand-in for Twitter Kit's Twitter class (not served by Maven): aY = initialize, keeps the context.
package com.twitter.sdk.android.core;

import android.content.Context;

public class n {
    public static Context context;

    public static void aY(Context context) {
        n.context = context.getApplicationContext();
    }
}
