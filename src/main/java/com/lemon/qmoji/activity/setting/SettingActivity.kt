/*
 * Shows the settings screen with the personal cover image and items that open the reset-avatar,
 * feedback and about dialogs or the user protocol screen, plus a back button. Reset and feedback
 * clicks are reported to analytics; the about, protocol and back items are not.
 */
package com.lemon.qmoji.activity.setting

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import com.lemon.qmoji.R
import com.lemon.qmoji.AppResources.ViewIds
import com.lemon.qmoji.analytics.report.ReportManager
import com.lemon.qmoji.analytics.report.ShareTarget
import com.lemon.qmoji.app.QmojiPaths
import com.lemon.ui.activity.AnalyticsActivity
import com.lemon.ui.util.loadImageSkipMemory
import com.lemon.ui.views.SettingItem
import com.lemon.ui.views.TouchImageView

class SettingActivity : AnalyticsActivity() {

    companion object {
        private var requestCode = 1001

        private var statusBarColor = R.color.person_bg_color
    }


    /**
     * Returns the companion's color resource, which is shared by all instances.
     */
    override fun getStatusBarColor(): Int = statusBarColor

    override fun isLightModeDarkStatusBar(): Boolean = true

    override fun getLayoutId(): Int = R.layout.activity_setting

    override fun initView(contentView: ViewGroup, savedInstanceState: Bundle?) {
        val resetImg = findViewById<SettingItem>(ViewIds.settingItemReset)
        resetImg.setOnClickListener {
            // Each dialog is shown through the platform fragmentManager under its own tag, and
            // every click creates a new instance.
            ResetAvatarDialog().show(fragmentManager, "reset_avatar_dialog_frg")
            ReportManager.getInstance().report("click_reset_image_option", ShareTarget.TOUTIAO, ShareTarget.UM)
        }

        val feedbackItem = findViewById<SettingItem>(ViewIds.settingItemFeedback)
        feedbackItem.setOnClickListener {
            FeedbackDialog().show(fragmentManager, "feedback_dialog_frg")
            ReportManager.getInstance().report("click_feedback_option", ShareTarget.TOUTIAO, ShareTarget.UM)
        }

        val aboutItem = findViewById<SettingItem>(ViewIds.settingItemAbout)
        aboutItem.setOnClickListener {
            AboutDialog().show(fragmentManager, "about_qmoji_dialog_frg")
        }

        // The back image behaves like the system back key.
        findViewById<TouchImageView>(ViewIds.imageViewBack).setOnClickListener {
            this.onBackPressed()
        }

        val protocolItem = findViewById<SettingItem>(ViewIds.settingItemProtocol)
        protocolItem.setOnClickListener {
            val intent = Intent(baseContext, UserProtocolActivity::class.java)
            startActivity(intent)
        }

        val imgView = findViewById<ImageView>(ViewIds.personal_cover_view)
        // Loads the cover from the file path that QmojiPaths returns, through the
        // loadImageSkipMemory extension.
        imgView.loadImageSkipMemory(QmojiPaths.getPersonalCoverPath())
    }

    /**
     * Results carrying requestCode reach an empty branch for both OK and canceled, so every result
     * is simply forwarded to the superclass.
     */
    override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
        if (reqCode == requestCode) {
            when (resultCode) {
                RESULT_OK -> {
                    // do nothing
                }
                RESULT_CANCELED -> {
                }
            }
        }
        super.onActivityResult(reqCode, resultCode, data)
    }
}
