/*
 * Screen where the user edits a figure's head and body on a GL preview and then saves it. initView
 * binds a QmojiRenderer to a half-screen surface. When no figure has been saved yet, it also loads
 * cloth assets into assets and assetIdMap and applies the first one once the first frame is drawn.
 * The confirm button runs showEditor, which adds an EditorFragment, saves the sprite and requests
 * a cover; every cover callback ends in onDismiss. onDismiss builds an avatar and clears caches in
 * the background, then finishes on the UI thread toward the market or back to the caller. onPause
 * saves to the temp dir and uninits the renderer, and onDestroy releases it.
 */
package com.lemon.qmoji.activity.editor

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.TextView
import com.helper.realm.deleteAll
import com.lemon.common.ActivityMgr
import com.lemon.common.events.PersonAvatarEvent
import com.lemon.common.extension.deleteFile
import com.lemon.common.extension.exists
import com.lemon.common.extension.removeListFiles
import com.lemon.common.util.BitmapUtil
import com.lemon.common.util.DeviceUtils
import com.lemon.qmoji.R
import com.lemon.qmoji.activity.GenderChooseActivity
import com.lemon.qmoji.activity.market.ClothGuideDialog
import com.lemon.qmoji.activity.market.EmojiMarketActivity
import com.lemon.qmoji.analytics.report.ReportManager
import com.lemon.qmoji.analytics.report.ShareTarget
import com.lemon.qmoji.app.BodyPart
import com.lemon.qmoji.app.QmojiPaths
import com.lemon.qmoji.data.QmSettings
import com.lemon.qmoji.data.db.PreviewData
import com.lemon.qmoji.data.db.ShareData
import com.lemon.qmoji.data.db.SkeletonDir
import com.lemon.qmoji.data.source.Asset
import com.lemon.qmoji.data.source.SyncSourceManager
import com.lemon.qmoji.puppet.QmojiRenderer
import com.lemon.ui.activity.AnalyticsActivity
import com.lemon.ui.adapter.TabPagerAdapter
import com.lemon.ui.util.hide
import com.lemon.ui.util.show
import com.lemon.ui.views.LmViewPager
import com.lemon.ui.views.PointProgressView
import com.lemon.ui.views.TouchImageView
import com.tencent.mars.xlog.Log
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.doAsync
import java.io.File
import java.util.ArrayList
import java.util.HashMap

/**
 * Implements both selection listeners so the head and body editor fragments can push choices
 * straight into the shared renderer.
 */
class FigureEditActivity : AnalyticsActivity(), FragmentBodyEditor.SelectBodyItemListener, HeadMaterialGroupFragment.Companion.SelectHeadMaterialListener {
    override fun getLayoutId(): Int =
        R.layout.activity_figure_edit

    override fun getStatusBarColor(): Int =
        statusBarColorRes

    override fun isLightModeDarkStatusBar(): Boolean {
        return true
    }

    override fun initData(intent: Intent?) {
    }

    var editorFragment: EditorFragment? = null
        private set
    /**
     * Keeps a second EditorFragment from being added if confirm is tapped again before onDismiss
     * resets this flag.
     */
    private var editorAdded = false

    lateinit var clothGuideDialog: Dialog

    lateinit var qmojiRenderer: QmojiRenderer

    /**
     * Filled only by AssetMapper.loadClothAssets and indexed by applyAssetAt.
     */
    private var assets: MutableList<Asset> = ArrayList()
    /**
     * Maps keys shaped "<part value>_<asset name>" to attachment ids, as read by applyPart.
     */
    private var assetIdMap: HashMap<String, Int> = HashMap()

    /**
     * 身体编辑页
     */
    private val bodyEditor by lazy {
        FragmentBodyEditor()
    }

    /**
     * 头部编辑页
     */
    private val headEditor by lazy {
        HeadEditorFragment()
    }

    companion object {
        /**
         * Index into assets of the cloth applied on the first frame of a figure that has not been
         * saved yet.
         */
        val defaultValue: Int = 0

        var statusBarColorRes: Int = R.color.editor_face_statusbar_color
            private set

        var TAG: String = "FigureEditActivity"
            private set

        var activityRequestCode = 1001
            private set

        var previewWidth = 1200.toFloat()
            private set
        var previewHeight = 1200.toFloat()
            private set
        private val halfPreviewHeight = previewHeight / 2
        private val halfPreviewWidth = previewWidth * 0.5f

        private const val minScaleRatio = 0.48f
        private const val maxScaleRatio = 0.8f
    }

    override fun initView(contentView: ViewGroup, savedInstanceState: Bundle?) {
        // Removes a leftover pack.rc from the temp figure dir before editing starts.
        clearPackFile()
        if (QmSettings.isFirstUseEvent) SyncSourceManager.syncEmotionList { }
        // The temp body form starts from the currently saved form.
        QmSettings.tempEditBodilyForm = QmSettings.bodilyForm

        findViewById<PointProgressView>(R.id.pointLoadingView).startAnimation()
        clothGuideDialog = ClothGuideDialog(this, R.style.ShareDialog)
        // 设置弹窗消失的监听
        clothGuideDialog.setOnDismissListener {
            val intent = Intent(baseContext, EmojiMarketActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()
        }

        // 调整预览区域的尺寸
        adjustPreviewLayout()

        qmojiRenderer = QmojiRenderer()
        // The surface size passed here is half the screen in each dimension, matching the layout
        // set by adjustPreviewLayout.
        qmojiRenderer.bindSurface(findViewById(R.id.svPreview), false, true,
                DeviceUtils.getScreenWidth() / 2, DeviceUtils.getScreenHeight() / 2,
                QmSettings.designWidth, QmSettings.designHeight,
                0)

        // The same isFigureSaved check guards the read of assets[defaultValue] in onFirstFrame, so
        // the list is only indexed in the case where it was loaded.
        if (!QmSettings.isFigureSaved) {
            AssetMapper.loadClothAssets(assetIdMap, assets)
        }
        // Attachments are replaced only after the renderer reports its first frame; the loading
        // indicator is stopped and hidden at the same point.
        qmojiRenderer.setFirstFrameListener(object : QmojiRenderer.FirstFrameListener {
            override fun onFirstFrame() {
                if (!QmSettings.isFigureSaved) {
                    QmSettings.clothId = assets[defaultValue].id!!
                    applyAssetAt(defaultValue)
                }
                findViewById<PointProgressView>(R.id.pointLoadingView)?.stopAnimation()
                findViewById<PointProgressView>(R.id.pointLoadingView)?.hide()
            }
        })

        // 编辑面板的动画
        slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_up)
        // Overrides whatever duration the animation resource declares with 400 ms.
        slideUpAnimation?.run {
            duration = 400
        }
        findViewById<RelativeLayout>(R.id.rlEditor).startAnimation(slideUpAnimation)

        // Swiping is disabled, so pages change only through the tabs; a limit of 2 keeps both the
        // head and body pages alive.
        findViewById<LmViewPager>(R.id.vpEditor).slidable = false
        findViewById<LmViewPager>(R.id.vpEditor).adapter = TabPagerAdapter(supportFragmentManager, Pair(getString(R.string.str_head), headEditor), Pair(getString(R.string.str_body), bodyEditor))
        findViewById<LmViewPager>(R.id.vpEditor).setOffscreenPageLimit(2)
        with(findViewById<TabLayout>(R.id.tbEditorType)) {
            setupWithViewPager(this@FigureEditActivity.findViewById<LmViewPager>(R.id.vpEditor))
            // Each tab gets the custom layout, and an indicator height of 0 hides the underline.
            for (i in 0 until tabCount) getTabAt(i)?.setCustomView(R.layout.layout_tab_editor)
            setSelectedTabIndicatorHeight(0)
        }
        findViewById<TouchImageView>(R.id.titleBarConfirm).setOnClickListener {
            showEditor()
        }

        // Moves on to clothes editing without saving.
        findViewById<TextView>(R.id.titleBarNext).setOnClickListener { startActivity(Intent(this, ClothesEditActivity::class.java)) }
        findViewById<TouchImageView>(R.id.titleBarBack).setOnClickListener { onBackPressed() }
        findViewById<TouchImageView>(R.id.titleBarConfirm).show()
    }

    private fun adjustPreviewLayout() {
        // The GL view's params must be RelativeLayout params for this cast; they are set back on
        // the view so the half-screen, horizontally centred size takes effect.
        with(findViewById<GLSurfaceView>(R.id.svPreview).layoutParams as RelativeLayout.LayoutParams) {
            height = DeviceUtils.getScreenHeight() / 2
            width = DeviceUtils.getScreenWidth() / 2
            addRule(RelativeLayout.CENTER_HORIZONTAL)
            findViewById<GLSurfaceView>(R.id.svPreview).setLayoutParams(this)
        }
    }

    override fun onResume() {
        super.onResume()
        findViewById<GLSurfaceView>(R.id.svPreview).onResume()
    }
    /**
     * 活动暂停时的释放工作
     */
    override fun onPause() {
        Log.i(TAG, "onPause")
        // Saves the sprite only when the pause is not the end of the activity; the save has to
        // come before uninit below.
        if (!this.isFinishing) {
            qmojiRenderer.saveSprite(QmojiPaths.pathAccessor.tempFigureDir())
        }
        findViewById<GLSurfaceView>(R.id.svPreview).onPause()
        qmojiRenderer.uninit()
        super.onPause()
    }

    private var slideUpAnimation: Animation? = null

    /**
     * 活动销毁时的释放释放工作
     */
    override fun onDestroy() {
        // Clears the SelectUtil state and releases the renderer that onPause already
        // uninitialised.
        super.onDestroy()
        SelectUtil.clear()
        qmojiRenderer.release()
    }

    private fun showEditor() {
        // Uses the framework fragmentManager; commitAllowingStateLoss does not throw if the state
        // has already been saved.
        if (!editorAdded) {
            editorAdded = true
            editorFragment = EditorFragment()

            // 通过 `FragmentManager` 显示保存弹窗
            fragmentManager.beginTransaction().apply {
                add(editorFragment!!, this@FigureEditActivity.javaClass.simpleName)
                commitAllowingStateLoss()
            }
        }

        // Cached selections are applied before the stats are reported. The sprite goes to
        // figureDir, not the temp dir, before the cover is requested.
        SelectUtil.applyCache()
        reportSaveEvent()
        clearPackFile()

        qmojiRenderer.saveSprite(QmojiPaths.pathAccessor.figureDir())
        // All three outcomes, failure included, go to onDismiss, so the save flow always ends.
        qmojiRenderer.requestCover("", QmojiPaths.pathAccessor.coverPath(), QmSettings.designWidth, QmSettings.designHeight, object : QmojiRenderer.SaveCallback {
            override fun onSaveFailed() {
                onDismiss()
            }

            override fun onPngSaved(pngPath: String?) {
                onDismiss()
            }

            override fun onGifSaved(gifPath: String?) {
                onDismiss()
            }
        })

        // Sets dogResetImage whenever nowInDoggyPage is non-zero.
        if (QmSettings.nowInDoggyPage != 0) QmSettings.dogResetImage = true
    }

    private fun clearPackFile() {
        // The file checked and deleted is tempFigureDir() + "/pack.rc".
        if ((QmojiPaths.pathAccessor.tempFigureDir() + "/pack.rc").exists()) (QmojiPaths.pathAccessor.tempFigureDir() + "/pack.rc").deleteFile()
    }

    private fun onDismiss() {
        // 后台由封面生成头像并清理缓存数据，随后回到主线程收尾
        doAsync {
            // The avatar is cropped from the cover only if the cover file exists. The finally
            // block always posts PersonAvatarEvent in that branch, even when decoding or saving
            // throws.
            if (QmojiPaths.pathAccessor.coverPath().exists()) {
                var src: Bitmap? = null
                var dst: Bitmap? = null
                try {
                    src = BitmapFactory.decodeFile(QmojiPaths.pathAccessor.coverPath())
                    dst = BitmapUtil.centerSquareCrop(src, 0.5f, 0.5f, 0.1f)
                    BitmapUtil.saveBmpToFile(dst, File(QmojiPaths.pathAccessor.avatarPath()), Bitmap.CompressFormat.PNG)
                } catch (e: Exception) {
                    src?.recycle()
                    dst?.recycle()
                } finally {
                    src?.recycle()
                    dst?.recycle()
                    EventBus.getDefault().post(PersonAvatarEvent())
                }
            }
            // Preview and share records and their cache dirs are cleared whether or not a cover
            // was written.
            PreviewData().deleteAll()
            ShareData().deleteAll()
            QmojiPaths.pathAccessor.previewCacheDir().removeListFiles()
            QmojiPaths.pathAccessor.shareCacheDir().removeListFiles()
            // uithread receives 2_000L for the closing steps, which dismiss the fragment and reset
            // editorAdded so a later confirm can add a new one.
            uithread(2_000L) {
                editorFragment?.dismissAllowingStateLoss()
                editorAdded = false
                // Removes GenderChooseActivity so it is not left behind this screen.
                ActivityMgr.instance().killActivity(GenderChooseActivity::class.java)
                // A first save continues to the market. A later edit returns to the caller with
                // RESULT_OK.
                if (!QmSettings.isFigureSaved) {
                    Intent(baseContext, EmojiMarketActivity::class.java).apply {
                        startActivity(this)
                        finish()
                    }
                } else {
                    // Hands back the intent this activity was started with.
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        }
    }

    /**
     * The slot number is passed straight through as the attachment id.
     */
    override fun onHeadSelected(slot: Int) {
        qmojiRenderer.replaceAttachment(slot.toLong())
    }

    /**
     * Only saves the current sprite to the temp dir; skeletonDir and bodyForm are not read here.
     */
    override fun onBodySelected(skeletonDir: SkeletonDir, bodyForm: String) {
        qmojiRenderer.saveSprite(QmojiPaths.pathAccessor.tempFigureDir())
    }

    /**
     * Replaces the attachment for the asset's own id, then looks up each of the seven body parts
     * under that asset's name. Throws if that id is null.
     */
    private fun applyAssetAt(i: Int) {
        with(assets) {
            qmojiRenderer.replaceAttachment(this[i].id!!.toLong())
            this[i].name.also {
                applyPart(BodyPart.ARM, it)
                applyPart(BodyPart.FOREARM, it)
                applyPart(BodyPart.HAND, it)
                applyPart(BodyPart.HIP, it)
                applyPart(BodyPart.THIGH, it)
                applyPart(BodyPart.LEG, it)
                applyPart(BodyPart.FOOT, it)
            }
        }
    }

    // Part Assets
    private fun applyPart(part: BodyPart, assetName: String?) {
        // For example, a part value v and asset name n give the key "v_n". A null name skips the
        // call, and a key missing from the map sends id 0.
        val partKey = "${part.value}_$assetName"
        assetName?.let {
            val assetId = assetIdMap[partKey] ?: 0
            qmojiRenderer.replaceAttachment(assetId.toLong())
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Acts only on requestCode 1001 and gets uithread with 500. A cancelled result reruns the
        // save flow; an OK result selects tab 1, the body page, given the head-then-body order in
        // the adapter.
        if (requestCode == activityRequestCode) {
            uithread(500) {
                when (resultCode) {
                    Activity.RESULT_CANCELED -> showEditor()
                    Activity.RESULT_OK -> findViewById<TabLayout>(R.id.tbEditorType).getTabAt(1)?.select()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * params goes to the TOUTIAO target and umParams to UM. Only params receives the colour and
     * mouth fields. On first use, an extra event records "default" when no body was chosen.
     * bodilyform is then overwritten with the actual form for the general save event.
     */
    fun reportSaveEvent() {
        val params = buildStatsParams()
        val umParams = buildStatsParams()
        params["skin_color"] = QmSettings.skinColorId
        params["hair_color"] = QmSettings.hairColorId
        params["mouth"] = QmSettings.mouthId.toString()
        if (QmSettings.isFirstUseEvent) {
            params["bodilyform"] = if (QmSettings.isBodySelected) QmSettings.bodilyForm else "default"
            umParams["bodilyform"] = if (QmSettings.isBodySelected) QmSettings.bodilyForm else "default"
            ReportManager.instance().report("first_use_body_edit_page_save", params, ShareTarget.TOUTIAO)
            ReportManager.instance().report("first_use_body_edit_page_save", umParams, ShareTarget.UM)
        }
        params["bodilyform"] = QmSettings.bodilyForm
        ReportManager.instance().report("body_edit_page_save", params, ShareTarget.TOUTIAO)
        umParams["bodilyform"] = QmSettings.bodilyForm
        ReportManager.instance().report("body_edit_page_save", umParams, ShareTarget.UM)
    }

    /**
     * Gender becomes "male" or "female" from isBoyGender, and each feature id is stored as its
     * string form.
     */
    fun buildStatsParams(): HashMap<String, String> {
        val params = HashMap<String, String>()
        params["gender"] = if (QmSettings.isBoyGender) "male" else "female"
        params["face"] = QmSettings.faceId.toString()
        params["hair"] = QmSettings.hairId.toString()
        params["brow"] = QmSettings.browId.toString()
        params["eye"] = QmSettings.eyeId.toString()
        params["glass"] = QmSettings.glassId.toString()
        params["hat"] = QmSettings.hatId.toString()
        params["rouge"] = QmSettings.rougeId.toString()
        return params
    }
}
