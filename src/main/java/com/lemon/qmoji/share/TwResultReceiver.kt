/*
 * Logs the outcome of a Twitter tweet-composer upload broadcast: success at info level and failure
 * at error level. A null intent or any other action is ignored.
 */
package com.lemon.qmoji.share

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.tencent.mars.xlog.Log

class TwResultReceiver : BroadcastReceiver() {
    companion object {
        val TAG = "TwResultReceiver"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        intent?.let {
            if ("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS" == it.action) {
                Log.i(TAG, "share to twitter succ")
            } else if ("com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE" == it.action) {
                Log.e(TAG, "share to twitter fail")
            }
        }
    }
}
