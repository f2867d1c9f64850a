// Stand-in for the Weibo SDK's WbShareHandler (not served by Maven): registerApp needs WbSdk.install
// first; shareMessage sends the text and image to the Weibo app as an ACTION_SEND intent, and does
// nothing when Weibo is not installed.
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.WeiboMultiMessage;

import java.io.File;

public class WbShareHandler {
    public static final String WEIBO_PACKAGE = "com.sina.weibo";
    private final Activity activity;
    private boolean registered;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    public boolean registerApp() {
        registered = WbSdk.getAuthInfo() != null;
        return registered;
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        if (!registered) return;
        try {
            activity.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(WEIBO_PACKAGE).setType("text/plain")
                .putExtra("appKey", WbSdk.getAuthInfo().appKey);
        if (message.textObject != null) intent.putExtra(Intent.EXTRA_TEXT, message.textObject.text);
        if (message.imageObject != null && message.imageObject.imagePath != null) {
            intent.setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(message.imageObject.imagePath)));
        }
        activity.startActivity(intent);
    }
}
