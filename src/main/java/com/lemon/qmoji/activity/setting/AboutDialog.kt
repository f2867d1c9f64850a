/*
 * Shows a cancelable popup dialog that passes its base dialog class a 0.72 width ratio, a layout
 * and an animation style, then writes the app's version string, without suffix, into one text
 * view.
 */
package com.lemon.qmoji.activity.setting

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.lemon.common.presenter.BaseDialogFragment
import com.lemon.common.util.DeviceUtils
import com.lemon.qmoji.R
import com.lemon.qmoji.AppResources.ViewIds

class AboutDialog : BaseDialogFragment() {

    override fun getAnimStyle() = R.style.popup_dialog_style

    override fun isDialogCancelable() = true

    override fun getDialogWidthRatio(): Double = 0.72

    override fun getLayoutId(): Int = R.layout.about_qmoji_dialog


    override fun initView(contentView: View, savedInstanceState: Bundle?) {
        val versionTv = view.findViewById<TextView>(ViewIds.versionTv)
        versionTv.text = DeviceUtils.getVersionNoSuffix(activity)
    }

}
