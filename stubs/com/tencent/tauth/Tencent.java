// Stand-in for the QQ open SDK entry Tencent (not served by Maven): a(...) is shareToQQ. With QQ not
// installed the listener gets an error; otherwise the share is sent to QQ as an ACTION_SEND intent
// carrying the params and the local image.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

public class Tencent {
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void a(Activity activity, Bundle params, b_2 listener) {
        try {
            activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.a(new d_2(-6, "QQ is not installed", null));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(QQ_PACKAGE).setType("image/*")
                .putExtras(params).putExtra("appid", appId);
        String image = params.getString("imageLocalUrl");
        if (image != null) intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(image)));
        activity.startActivity(intent);
    }
}
