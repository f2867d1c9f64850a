package com.lemon.qmoji.activity.setting

import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import com.lemon.common.presenter.BaseActivity
import com.lemon.qmoji.AppResources.ViewIds
import com.lemon.qmoji.R

/**
 * User protocol screen: shows the bundled protocol page in its web view.
 */
class UserProtocolActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_user_protocol

    override fun initView(contentView: ViewGroup, savedInstanceState: Bundle?) {
        findViewById<WebView>(ViewIds.wvProtocol).loadUrl("file:///android_asset/user_protocol.html")
    }
}
