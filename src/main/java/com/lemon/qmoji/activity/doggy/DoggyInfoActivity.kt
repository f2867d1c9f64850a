/*
 * Shows the dog's info image and, while the dog flow is unfinished, a summon button that moves on
 * to `DoggyPosterActivity`. After the flow is finished, the page becomes view-only with the image
 * centred and a back button instead. The image view is sized from the drawable's own dimensions.
 * The page stays immersive: the flags are reapplied on every focus gain, and `SystemUiListener`
 * restores them when the system bars reappear.
 */
package com.lemon.qmoji.activity.doggy

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import com.lemon.common.extension.toPx
import com.lemon.common.presenter.BaseActivity
import com.lemon.common.util.DeviceUtils
import com.lemon.common.util.QuickClickUtil
import com.lemon.qmoji.AppResources.ViewIds
import com.lemon.qmoji.R
import com.lemon.qmoji.analytics.report.ReportManager
import com.lemon.qmoji.analytics.report.ShareTarget
import com.lemon.qmoji.data.QmSettings
import com.lemon.ui.util.hide
import com.lemon.ui.util.show
import com.lemon.ui.views.TouchImageView
import java.util.HashMap

class DoggyInfoActivity : BaseActivity() {

    override fun getStatusBarColor(): Int {
        return R.color.doggy_summon_page_bg_color
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_doggy_info_page
    }

    override fun initView(contentView: ViewGroup, savedInstanceState: Bundle?) {
        if (QmSettings.isFinishDoggy) {
            hide(findViewById<Button>(ViewIds.btnSummon))
            show(findViewById<TouchImageView>(ViewIds.btnBack))
            hide(findViewById<TouchImageView>(ViewIds.btnClose))
        } else {
            // Records this page as the current step of the flow.
            QmSettings.nowInDoggyPage = DoggyUtil.SECOND_INDEX
            val map = HashMap<String, String>()
            map["from"] = "person_page"
            ReportManager.getInstance().report("show_activity_dog_page", map, ShareTarget.TOUTIAO, ShareTarget.UM)
        }
        // The bitmap is decoded only to read its size. The view is 1.37 times that size, so a
        // 400×300 drawable gives a 548×411 view.
        val bmp = BitmapFactory.decodeResource(this.resources, QmSettings.dogInfoId)
        val ivDogLayout = (findViewById<ImageView>(ViewIds.ivDog).layoutParams as RelativeLayout.LayoutParams).also {
            it.width = (bmp.width * 1.37).toInt()
            it.height = (bmp.height * 1.37).toInt()
            if (QmSettings.isFinishDoggy) {
                // On a revisit the summon button is hidden, so the image is centred instead of
                // anchored below another view.
                it.removeRule(RelativeLayout.BELOW)
                it.addRule(RelativeLayout.CENTER_IN_PARENT)
            } else {
                // Tall screens get a 70 top margin converted with `toPx`. For example, 2160/1080 =
                // 2.0 qualifies, while 1920/1080 ≈ 1.78 does not.
                if (DeviceUtils.getScreenHeight().toFloat() / DeviceUtils.getScreenWidth() >= 1.8) {
                    it.topMargin = 70.toPx().toInt()
                }
            }
        }
        // Reassigning the params applies the changed size and rules to the view.
        findViewById<ImageView>(ViewIds.ivDog).layoutParams = ivDogLayout
        findViewById<ImageView>(ViewIds.ivDog).setImageResource(QmSettings.dogInfoId)

        findViewById<Button>(ViewIds.btnSummon).setOnClickListener {
            // The tap is handled only when `checkQuickClick(300)` returns false.
            if (!QuickClickUtil.checkQuickClick(300)) {
                val map = HashMap<String, String>()
                map["click"] = "take"
                ReportManager.getInstance().report("click_option_activity_dog_page", map, ShareTarget.TOUTIAO, ShareTarget.UM)
                startActivity(Intent(baseContext, DoggyPosterActivity::class.java))
                // Finishing removes this page from the back stack, so back from the poster page
                // does not return here.
                finish()
            }
        }

        findViewById<TouchImageView>(ViewIds.btnClose).setOnClickListener {
            onBackPressed()
        }
        findViewById<TouchImageView>(ViewIds.btnBack).setOnClickListener {
            onBackPressed()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus changes can clear the immersive flags, so they are reapplied each time focus is
        // regained.
        if (hasFocus)
            hideSystemUi()
    }

    private fun hideSystemUi() {
        val flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.decorView.systemUiVisibility = flags
        // Attaches a listener that reapplies the same flags whenever the fullscreen bit is
        // cleared.
        window.decorView.setOnSystemUiVisibilityChangeListener(SystemUiListener(window.decorView, flags))
    }
}
