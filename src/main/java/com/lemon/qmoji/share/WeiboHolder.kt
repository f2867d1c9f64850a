/*
 * Installs the Weibo SDK with a fixed app id, redirect URL and permission scope. The initialized
 * flag makes repeat init calls do nothing. It also builds the share handlers that ShareHelper uses
 * for Weibo.
 */
package com.lemon.qmoji.share

import android.app.Activity
import android.content.Context

import com.sina.weibo.sdk.WbSdk
import com.sina.weibo.sdk.auth.AuthInfo
import com.sina.weibo.sdk.share.WbShareHandler

object WeiboHolder {
    private val APP_ID: String = "YOUR_WEIBO_APP_ID"

    private val SCOPE: String = "email,direct_messages_read,direct_messages_write," +
            "friendships_groups_read,friendships_groups_write,statuses_to_me_read," +
            "follow_app_official_microblog," + "invitation_write"

    private val REDIRECT_URL = "http://www.sina.com"

    private var initialized = false

    fun init(context: Context) {
        if (!initialized) {
            WbSdk.install(context, AuthInfo(context, APP_ID, REDIRECT_URL, SCOPE))
            initialized = true
        }
    }

    /**
     * Unlike init, this caches nothing: each call builds a new handler and calls registerApp on
     * it.
     */
    fun createShareHandler(context: Activity): WbShareHandler {
        val api = WbShareHandler(context)
        api.registerApp()
        return api
    }
}
