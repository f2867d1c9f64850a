/*
 * Lets the user pick a boy or girl figure and then opens the figure editor. The current choice is
 * held only in the boy button's selected flag. That flag picks the frame array in onStart, is
 * saved across recreation, and is read on Next to store gender and a normal body shape in
 * QmSettings. The seasonal switch is read once in onCreate and decides the theme, the Lottie
 * hanging assets and the frame arrays. Page shows, option taps and confirmations are reported,
 * with extra first-use variants while QmSettings.isFirstUseEvent is set.
 */
package com.lemon.qmoji.activity

import android.content.Intent
import android.os.Bundle
import android.support.annotation.ArrayRes
import android.support.v4.app.ActivityCompat
import android.support.v4.app.ActivityOptionsCompat
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import com.airbnb.lottie.LottieAnimationView
import com.lemon.common.events.SkinChangeEvent
import com.lemon.common.util.QuickClickUtil
import com.lemon.qmoji.R
import com.lemon.qmoji.activity.editor.FigureEditActivity
import com.lemon.qmoji.activity.splash.animation.FrameAnimPlayer
import com.lemon.qmoji.analytics.report.ReportManager
import com.lemon.qmoji.analytics.report.ShareTarget
import com.lemon.qmoji.app.BodyShape
import com.lemon.qmoji.app.BodyStatus
import com.lemon.qmoji.app.Gender
import com.lemon.qmoji.data.QmSettings
import com.lemon.ui.activity.AnalyticsActivity
import org.greenrobot.eventbus.EventBus
import theme.manager.ThemeSettings

/**
 * 性别选择
 */
class GenderChooseActivity : AnalyticsActivity() {
    /**
     * Read once in onCreate, so changing the setting while this screen is alive has no effect
     * until it is recreated.
     */
    private var isNewYear: Boolean = false
    /**
     * Rebuilt on every onStart and released on onStop. While it is null, the selection methods'
     * safe calls leave the body animation alone.
     */
    private var frameAnimPlayer: FrameAnimPlayer? = null
    /**
     * Blocks a second navigation while the first is being launched. It is set false by
     * checkAndConsumeNextClick and set true again by openFigureEditor.
     */
    private var canClickNextBtn: Boolean = true

    private val KEY_BOY_SELECTED = "boy_selected"

    override fun getStatusBarColor(): Int {
        return R.color.gender_choose_statusbar_color
    }

    override fun isLightModeDarkStatusBar(): Boolean {
        return true
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_gender_choose
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        // Only the boy flag is stored. A false value, or a missing key, restores as the girl
        // choice.
        outState?.putBoolean(
            KEY_BOY_SELECTED, findViewById<Button>(R.id.btnBoy).isSelected
        )
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must be set before applyThemeSettings, which branches on it.
        isNewYear = QmSettings.isSpringDoggySwitchOn
        applyThemeSettings() //必须放在super.onCreate前面
        super.onCreate(savedInstanceState)
    }

    private fun applyThemeSettings() {
        if (isNewYear) {
            ThemeSettings.getInstance().applyTheme("newyear", 1)
        } else {
            ThemeSettings.getInstance().restoreDefaultTheme()
        }
        // Posted in both branches so listeners refresh their skin after either theme change.
        EventBus.getDefault().post(SkinChangeEvent()) //设置皮肤
    }

    override fun onStart() {
        super.onStart()
        // Because the player is rebuilt here, coming back from the editor restarts the body
        // animation for whichever gender is selected at that moment.
        val frameArray = if (findViewById<Button>(R.id.btnBoy).isSelected) {
            if (isNewYear) R.array.boy_frames_newyear else R.array.boy_frames
        } else {
            if (isNewYear) R.array.girl_frames_newyear else R.array.girl_frames
        }
        val frames = loadResourceIds(frameArray)
        frameAnimPlayer = FrameAnimPlayer(findViewById<ImageView>(R.id.bodyAnimView), frames)
        frameAnimPlayer?.start()
    }

    override fun onStop() {
        super.onStop()
        frameAnimPlayer?.stop()
        // Release follows stop. The next onStart creates a fresh player instead of reusing this
        // one.
        frameAnimPlayer?.release()
    }

    override fun initView(contentView: ViewGroup, savedInstanceState: Bundle?) {
        setupHangingsAnimation()
        // A restored choice goes through the apply methods, so it also reports an option click.
        // Those methods return early if the button is already selected or if QuickClickUtil
        // reports a quick click.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(KEY_BOY_SELECTED)) {
                applyBoySelection()
            } else {
                applyGirlSelection()
            }
        } else {
            // A fresh start defaults to boy by setting the flag directly, with no animation and no
            // option report.
            findViewById<Button>(R.id.btnBoy).isSelected = true
        }
        findViewById<Button>(R.id.btnBoy).setOnClickListener(onBoyClick)
        findViewById<Button>(R.id.btnGirl).setOnClickListener(onGirlClick)
        findViewById<Button>(R.id.nextBtn).setOnClickListener(onNextClick)

        trackPageShown()
    }

    /**
     * 设置吊牌动画
     */
    private fun setupHangingsAnimation() {
        if (isNewYear) {
            findViewById<LottieAnimationView>(R.id.hangingsAnimView).setImageAssetsFolder("lottie/hangings/images/newyear")
            findViewById<LottieAnimationView>(R.id.hangingsAnimView).setAnimation("lottie/hangings/hangings_newyear.json")
        } else {
            findViewById<LottieAnimationView>(R.id.hangingsAnimView).setImageAssetsFolder("lottie/hangings/images")
            findViewById<LottieAnimationView>(R.id.hangingsAnimView).setAnimation("lottie/hangings/hangings.json")
        }
        // Rewinds to the first frame so a later playAnimation starts from the beginning.
        findViewById<LottieAnimationView>(R.id.hangingsAnimView).setProgress(0f)
    }

    private fun trackPageShown() {
        // The first-use event is sent in addition to the regular one, which is always sent.
        if (QmSettings.isFirstUseEvent) {
            ReportManager.getInstance().report(
                "first_use_show_select_gender_page",
                ShareTarget.TOUTIAO, ShareTarget.UM
            )
        }
        ReportManager.getInstance().report(
            "show_select_gender_page",
            ShareTarget.TOUTIAO, ShareTarget.UM
        )
    }

    private fun trackGenderOption(option: String) {
        val params = hashMapOf("gender" to option)
        if (QmSettings.isFirstUseEvent) {
            ReportManager.getInstance().report(
                "first_use_select_gender_page_click_option",
                params, ShareTarget.TOUTIAO, ShareTarget.UM
            )
        }
        ReportManager.getInstance().report(
            "select_gender_page_click_option",
            params, ShareTarget.TOUTIAO, ShareTarget.UM
        )
    }

    private fun trackGenderConfirm(option: String) {
        val params = hashMapOf("gender" to option)
        if (QmSettings.isFirstUseEvent) {
            ReportManager.getInstance().report(
                "first_use_select_gender_confirm",
                params, ShareTarget.TOUTIAO, ShareTarget.UM
            )
        }
        ReportManager.getInstance().report(
            "select_gender_confirm",
            params, ShareTarget.TOUTIAO, ShareTarget.UM
        )
    }

    private fun applyBoySelection() {
        //防止快速点击
        if (findViewById<Button>(R.id.btnBoy).isSelected || QuickClickUtil.checkQuickClick(300)) {
            return
        }

        // Both buttons are set explicitly, so exactly one stays selected after a switch.
        findViewById<Button>(R.id.btnBoy).isSelected = true
        findViewById<Button>(R.id.btnGirl).isSelected = false

        findViewById<LottieAnimationView>(R.id.hangingsAnimView).playAnimation()

        trackGenderOption("male")

        // Stop, swap frames, restart: the player changes to the boy frame array without being
        // recreated.
        frameAnimPlayer?.stop()
        frameAnimPlayer?.loadFrames(
            loadResourceIds(
                if (isNewYear) {
                    R.array.boy_frames_newyear
                } else {
                    R.array.boy_frames
                }
            )
        )
        frameAnimPlayer?.start()
    }

    private val onBoyClick = View.OnClickListener {
        applyBoySelection()
    }

    private fun applyGirlSelection() {
        //防止快速点击
        if (findViewById<Button>(R.id.btnGirl).isSelected || QuickClickUtil.checkQuickClick(300)) {
            return
        }

        findViewById<Button>(R.id.btnGirl).isSelected = true
        findViewById<Button>(R.id.btnBoy).isSelected = false

        findViewById<LottieAnimationView>(R.id.hangingsAnimView).setMinAndMaxProgress(0.0f, 1.0f)

        trackGenderOption("female")

        // Same stop, load, start sequence as the boy branch, using the girl frame arrays.
        frameAnimPlayer?.stop()
        frameAnimPlayer?.loadFrames(
            loadResourceIds(
                if (isNewYear) {
                    R.array.girl_frames_newyear
                } else {
                    R.array.girl_frames
                }
            )
        )
        frameAnimPlayer?.start()
    }

    private val onGirlClick = View.OnClickListener {
        applyGirlSelection()
    }

    private fun openFigureEditor() {
        val intent = Intent(baseContext, FigureEditActivity::class.java)
        // Scales the editor up from the centre of the body view, starting from zero width and
        // height. For example, a 400x600 view grows from (200, 300).
        val options = ActivityOptionsCompat.makeScaleUpAnimation(
            findViewById<ImageView>(R.id.bodyAnimView),
            findViewById<View>(R.id.bodyAnimView).width / 2,
            findViewById<View>(R.id.bodyAnimView).height / 2,
            0,
            0
        )
        ActivityCompat.startActivity(this, intent, options.toBundle())

        // The flag is cleared as soon as the launch call returns. After that, repeated taps are
        // held back only by the 300 ms quick-click check.
        canClickNextBtn = true
    }

    /**
     * Returns true and consumes the flag only when the tap is not a quick click and no launch is
     * in progress. Otherwise it leaves the state unchanged.
     */
    private fun checkAndConsumeNextClick(): Boolean {
        if (QuickClickUtil.checkQuickClick(300) || !canClickNextBtn) {
            return false
        }
        canClickNextBtn = false
        return true
    }

    private val onNextClick = View.OnClickListener {
        if (!checkAndConsumeNextClick()) {
            return@OnClickListener
        }

        val isBoy = findViewById<Button>(R.id.btnBoy).isSelected
        // Any state other than boy selected is stored as female.
        QmSettings.gender = if(isBoy) {
            Gender.MALE.value
        } else {
            Gender.FEMALE.value
        }
        // The body shape is reset to normal on every confirmation, whatever was stored before.
        QmSettings.bodilyForm = BodyShape.NORMAL.value

        openFigureEditor()

        // The reported gender comes from BodyStatus.currentGender(), read after QmSettings has
        // been updated above.
        trackGenderConfirm(
            BodyStatus.currentGender()
        )
    }

    override fun onBackPressed() {
        // Back sends the whole task to the background instead of finishing this screen, so this
        // screen stays alive.
        moveTaskToBack(true)
    }

    /**
     * Turns a typed array resource into an IntArray of resource ids. A three-item array gives
     * three ids, and any entry that is not a resource reference gives 0.
     */
    private fun loadResourceIds(@ArrayRes frameArrayRes: Int): IntArray {
        val typedArray = resources.obtainTypedArray(frameArrayRes)
        val n = typedArray.length()
        val resourceIds = IntArray(n) {
            typedArray.getResourceId(it, 0)
        }
        // The TypedArray is recycled only after every id has been copied out.
        typedArray.recycle()
        return resourceIds
    }
}
