// Stand-in for Twitter Kit's TweetComposer (not served by Maven). a_2 is its Builder: cr = text,
// E = image, show sends the tweet to the Twitter app as an ACTION_SEND intent, and does nothing
// when the app is not installed.
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class i {
    public static final String TWITTER_PACKAGE = "com.twitter.android";

    public static class a_2 {
        private final Context context;
        private String text;
        private Uri image;

        public a_2(Context context) {
            this.context = context;
        }

        public a_2 cr(String text) {
            this.text = text;
            return this;
        }

        public a_2 E(Uri image) {
            this.image = image;
            return this;
        }

        public void show() {
            try {
                context.getPackageManager().getPackageInfo(TWITTER_PACKAGE, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SEND).setPackage(TWITTER_PACKAGE)
                    .setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
            if (image != null) intent.setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, image);
            context.startActivity(intent);
        }
    }
}
