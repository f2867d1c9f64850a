/*
 * Runs the sticker market screen around an OpenGL avatar preview drawn by a QmojiRenderer.
 * onCreate applies the theme, loads the avatar image and registers for EventBus events. initView
 * then creates and binds the renderer, hooks its first-frame callback, wires the header buttons
 * and checks for app upgrades. On the first rendered frame, if no cloth is stored yet, it applies
 * the default cloth and renders a cover, which onDismiss crops into the round avatar; the same
 * callback builds the sticker pager unless it already exists. The renderer follows the activity
 * lifecycle: resumed in onResume, paused and uninitialised in onPause, released in onDestroy.
 */
package com.lemon.qmoji.activity.market

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.lemon.common.constant.LmConstants
import com.lemon.common.events.PersonAvatarEvent
import com.lemon.common.events.SkinChangeEvent
import com.lemon.common.extension.deleteFile
import com.lemon.common.extension.exists
import com.lemon.common.extension.makeDir
import com.lemon.common.extension.setStateListDrawable
import com.lemon.common.extension.toPx
import com.lemon.common.net.downloader.download
import com.lemon.common.presenter.BaseFragment
import com.lemon.common.util.BitmapUtil
import com.lemon.common.util.IOUtils
import com.lemon.common.util.buildPermissionDialog
import com.lemon.qmoji.AppResources.ViewIds
import com.lemon.qmoji.R
import com.lemon.qmoji.activity.doggy.DoggyActivity
import com.lemon.qmoji.activity.editor.AssetMapper
import com.lemon.qmoji.activity.editor.ClothesEditActivity
import com.lemon.qmoji.activity.editor.FigureEditActivity
import com.lemon.qmoji.activity.setting.SettingActivity
import com.lemon.qmoji.analytics.report.ShareTarget
import com.lemon.qmoji.analytics.report.ReportManager
import com.lemon.qmoji.app.BodyPart
import com.lemon.qmoji.app.QmojiPaths
import com.lemon.qmoji.data.QmSettings
import com.lemon.qmoji.data.response.emotion.StickerInfo
import com.lemon.qmoji.data.source.Asset
import com.lemon.qmoji.puppet.QmojiRenderer
import com.lemon.ui.adapter.SelectableAdapter
import com.lemon.ui.adapter.SelectableItem
import com.lemon.ui.adapter.create
import com.lemon.ui.adapter.TabPagerAdapter
import com.lemon.ui.activity.AnalyticsActivity
import com.lemon.ui.util.hide
import com.lemon.ui.views.CircleImageView
import com.lemon.ui.views.LmViewPager
import com.lemon.ui.views.TouchImageView
import com.tencent.mars.xlog.Log
import com.viewkit.find.util.ViewFinder
import theme.manager.ThemeSettings
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.doAsync
import java.io.File

class EmojiMarketActivity : AnalyticsActivity(), FragmentEmojiMarketGroup.OnItemClickListener {

    /**
     * Request codes for the editor activities; onActivityResult does not compare them, so any
     * result carrying data is handled the same way.
     */
    companion object {
        private var TAG = "EmojiMarketActivity"
        private var figureEditRequestCode= 1
        private var clothesEditRequestCode = 2
    }
    /**
     * Created in initRenderer, so it must not be touched before initView runs; onPause, onResume
     * and onDestroy all assume it is set.
     */
    lateinit var qmojiRender: QmojiRenderer
    lateinit var emojiMarketGroupFragment: List<BaseFragment>
    lateinit var emojiMarketGroupTitle: List<String>
    lateinit var emojiMarketAdapter : SelectableAdapter<Pair<Int,Int>>
    /**
     * Set by setupMarket and read only by the first-frame listener, so a later first frame does
     * not rebuild the pager; onActivityResult bypasses this guard.
     */
    private var marketLoaded = false
    override fun getLayoutId(): Int  = R.layout.activity_emoji_market

    override fun getStatusBarColor(): Int = R.color.emoji_market_statusbar_color

    override fun isLightModeDarkStatusBar(): Boolean  = true

    /**
     * One selectable item whose Pair holds two drawable ids: setupMarket draws first as the normal
     * state and second as the selected state.
     */
    val emojiTypes : List<SelectableItem<Pair<Int,Int>>> = listOf(create(Pair(1, 2), 0))
    /**
     * Tapping a type moves the pager to that position and marks the item selected by its itemId;
     * pos indexes emojiTypes directly, so it must be within its size.
     */
    private val onTypeSelected : (SelectableAdapter<Pair<Int, Int>>, View, Int, SelectableItem<Pair<Int, Int>>) -> Unit = { adapter, view, pos, item ->
        findViewById<LmViewPager>(ViewIds.vpEmojiMarket).setCurrentItem(pos)
        adapter.selectItem(emojiTypes[pos].itemId)
    }
    /**
     * Filled by AssetMapper.loadClothAssets only when no cloth id is stored; otherwise it stays
     * empty and applyClothAt would fail on any index.
     */
    private var clothAssets:MutableList<Asset> = ArrayList()
    /**
     * Maps a texture name such as "<part>_<cloth>" to the resource id handed to the renderer.
     */
    private val assetIds: HashMap<String, Int> = HashMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        updateDoggyState()
        refreshAvatar()
        EventBus.getDefault().register(this)
    }

    /**
     * initRenderer must come before setupRenderListener because the listener is set on the
     * renderer field it creates.
     */
    override fun initView(contentView: ViewGroup, savedInstanceState: Bundle?) {
        reportPageShown()
        initRenderer()
        setupRenderListener()
        bindClickListeners()
        checkUpgrades()
        // DoggyActivity is started with request code 0; if it returns data, onActivityResult
        // rebuilds the market.
        if (!QmSettings.isAutoShowDoggy && QmSettings.isSpringDoggySwitchOn) {
            val intent = Intent(baseContext, DoggyActivity::class.java)
            startActivityForResult(intent, 0)
        }
    }

    private fun setupRenderListener() {
        qmojiRender.setFirstFrameListener(object : QmojiRenderer.FirstFrameListener {
            override fun onFirstFrame() {
                // No cloth chosen yet: apply the default one and render a cover image for the avatar
                if (QmSettings.clothId == 0) {
                    AssetMapper.loadClothAssets(assetIds, clothAssets)
                    // FigureEditActivity.defaultValue is used as an index into clothAssets, and
                    // the id must be non-null or the !! throws.
                    QmSettings.clothId = clothAssets[FigureEditActivity.defaultValue].id!!
                    applyClothAt(FigureEditActivity.defaultValue)
                    qmojiRender.saveSprite(QmojiPaths.spritePath())
                    // Every outcome, including failure, calls onDismiss; that only produces an
                    // avatar if a cover file exists, which after a failure can only be an older
                    // one.
                    qmojiRender.requestCover("",QmojiPaths.coverPath(), QmSettings.designWidth, QmSettings.designHeight, object : QmojiRenderer.SaveCallback {
                        override fun onSaveFailed() {
                            onDismiss()
                        }

                        override fun onPngSaved(path: String?) {
                            onDismiss()
                        }

                        override fun onGifSaved(path: String?) {
                            onDismiss()
                        }

                    })

                }
                if (!marketLoaded) {
                    setupMarket()
                }
            }
        })
    }

    /**
     * Works on a background thread: decodes the cover, crops a centred square, writes it as PNG to
     * the avatar path, then refreshes the avatar view on the UI thread; any exception is only
     * logged.
     */
    private fun onDismiss() {
        doAsync {
            if (QmojiPaths.coverPath().exists()) {
                try {
                    var bitmap = BitmapFactory.decodeFile(QmojiPaths.coverPath())
                    bitmap = BitmapUtil.centerSquareCrop(bitmap, 0.5f, 0.5f, 0.1f)
                    BitmapUtil.saveBmpToFile(bitmap, File(QmojiPaths.avatarPath()), Bitmap.CompressFormat.PNG)
                    uithread {
                        refreshAvatar()
                    }
                } catch (e1: Exception) {
                    Log.e(TAG, e1.message)
                }
            }
        }
    }

    /**
     * Swaps in the cloth's own attachment by id, then one texture per listed body part, all keyed
     * by the cloth name.
     */
    private fun applyClothAt(idx: Int) {
        val id = clothAssets[idx].id
        qmojiRender.replaceAttachment(id!!.toLong())
        val name = clothAssets[idx].name
        applyPartTexture(BodyPart.ARM, name)
        applyPartTexture(BodyPart.FOREARM, name)
        applyPartTexture(BodyPart.HAND, name)
        applyPartTexture(BodyPart.HIP, name)
        applyPartTexture(BodyPart.THIGH, name)
        applyPartTexture(BodyPart.LEG, name)
        applyPartTexture(BodyPart.FOOT, name)
    }

    private fun applyPartTexture(part: BodyPart, name: String?) {
        name?.let {
            // A part value p and cloth name n give the key "p_n"; a key missing from assetIds
            // sends id 0 to the renderer.
            val texName = part.value + "_" + name
            val res = assetIds[texName] ?: 0
            qmojiRender.replaceAttachment(res.toLong())
        }
    }

    private fun reportPageShown() {
        // Marks the first-use event as done and the figure as saved before reporting the page
        // view.
        QmSettings.isFirstUseEvent = false
        QmSettings.isFigureSaved = true
        ReportManager.getInstance().report("show_sticker_store_page", ShareTarget.TOUTIAO, ShareTarget.UM)
    }

    /**
     * Applies the "newyear" theme when the switch is on, otherwise the default one. The
     * SkinChangeEvent is posted before onCreate registers this activity, so its own handler does
     * not get this post; onCreate calls refreshAvatar directly instead.
     */
    private fun updateDoggyState() {
        if (QmSettings.isSpringDoggySwitchOn ) {
            ThemeSettings.getInstance().applyTheme("newyear", 1)
        } else {
            ThemeSettings.getInstance().restoreDefaultTheme()
        }
        EventBus.getDefault().post(SkinChangeEvent())
    }

    private fun bindClickListeners() {
        findViewById<TouchImageView>(ViewIds.ivEmojiHeadEdit).setOnClickListener {
            ReportManager.getInstance().report("show_sticker_store_page_show_image", ShareTarget.TOUTIAO, ShareTarget.UM)
            // The figure editor opens only after the read permission is granted; on refusal a
            // dialog lists the denied permissions.
            requestPermission(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                onSuccess {
                    startActivityForResult(Intent(baseContext, FigureEditActivity::class.java), figureEditRequestCode)
                }
                onFail { permissions ->
                    buildPermissionDialog(permissions).show()
                }
            }
        }

        findViewById<TouchImageView>(ViewIds.ivEmojiClothesEditor).setOnClickListener {
            startActivityForResult(Intent(baseContext, ClothesEditActivity::class.java), clothesEditRequestCode)
            ReportManager.getInstance().report("show_sticker_store_page_show_clothes", ShareTarget.TOUTIAO, ShareTarget.UM)
        }

        findViewById<CircleImageView>(ViewIds.ivEmojiAvatar).setOnClickListener {
            startActivity(Intent(baseContext, SettingActivity::class.java))
            ReportManager.getInstance().report("show_sticker_store_page_show_setting", ShareTarget.TOUTIAO, ShareTarget.UM)
        }
    }

    /**
     * The install prompt runs first, so it can only see an apk left by an earlier download.
     */
    private fun checkUpgrades() {
        promptInstallDownloadedApk()
        startUpgradeDownload()
    }

    // Offers installation only when the cached apk matches the expected md5
    private fun promptInstallDownloadedApk() {
        // The dialog appears only when the cached apk's md5 equals the stored md5, so a partial or
        // stale file is not offered.
        if (File(LmConstants.PATH_DOWNLOAD_CAHCE + "/qmoji.apk").exists()) {
            val md5 = IOUtils.fileToMD5(LmConstants.PATH_DOWNLOAD_CAHCE + "/qmoji.apk")
            Log.i(TAG, "local file md5 is " + md5)
            Log.i(TAG, "remote file md5 is " + QmSettings.apkmd5)
            if (md5 == QmSettings.apkmd5) {
                AlertDialog.Builder(this@EmojiMarketActivity)
                        .setCancelable(true)
                        .setTitle(QmSettings.upgradeTitle)
                        .setMessage(QmSettings.upgradeContent)
                        .setNegativeButton("取消") { di, which -> di.dismiss() }
                        .setPositiveButton("升级") { di, which ->
                            di.dismiss()
                            IOUtils.installApk(this@EmojiMarketActivity, File(LmConstants.PATH_DOWNLOAD_CAHCE + "/qmoji.apk"))
                        }.create().show()
            }
        }
    }

    private fun startUpgradeDownload() {
        // Downloads only when the advertised version code is higher than the recorded one. The
        // recorded code is raised before the download starts, so each version is fetched at most
        // once even if the download fails.
        if (QmSettings.upgradeNewCv > QmSettings.upgradeOldCv) {
            val url = QmSettings.upgradeDownUrl
            if (url != null && url.startsWith("http")) {
                QmSettings.upgradeOldCv = QmSettings.upgradeNewCv
                LmConstants.PATH_DOWNLOAD_CAHCE.makeDir()
                // Removes any old apk so the download writes a fresh file at the same path.
                if (File(LmConstants.PATH_DOWNLOAD_CAHCE + "/qmoji.apk").exists()) {
                    (LmConstants.PATH_DOWNLOAD_CAHCE + "/qmoji.apk").deleteFile()
                }
                download(QmSettings.upgradeDownUrl!!, LmConstants.PATH_DOWNLOAD_CAHCE + "/qmoji.apk") {
                }
            }
        }
    }

    /**
     * Builds one fragment and one title per type; titles are just the indices as strings, for
     * example "0" for the single type.
     */
    private fun setupMarket() {
        marketLoaded = true
        List(emojiTypes.size) { FragmentEmojiMarketGroup.newInstance(it) }.also { emojiMarketGroupFragment = it }
        List(emojiTypes.size) { "$it" }.also { emojiMarketGroupTitle = it }
        (findViewById<RecyclerView>(ViewIds.rvEmojiType)).let {
            it.layoutManager = LinearLayoutManager(baseContext, LinearLayout.HORIZONTAL, false)
            emojiMarketAdapter = SelectableAdapter(R.layout.layout_emoji_type, { view, _, data ->
                if (view != null) {
                    ViewFinder.findView(view, R.id.ivEmojiType)?.also { view ->
                        (view as ImageView).run {
                            setStateListDrawable(Pair(android.R.attr.state_selected, ContextCompat.getDrawable(this@EmojiMarketActivity, data.itemData.second)!!),
                                    Pair(null, ContextCompat.getDrawable(this@EmojiMarketActivity, data.itemData.first)!!))
                        }
                    }
                }
            }, onTypeSelected)
            // The adapter needs a selection and its data before it is attached to the list.
            emojiMarketAdapter.selectItem(1).addData(emojiTypes)
            (findViewById<RecyclerView>(ViewIds.rvEmojiType)).adapter = emojiMarketAdapter
        }
        // zip pairs each title with the fragment at the same index.
        findViewById<LmViewPager>(ViewIds.vpEmojiMarket).adapter = TabPagerAdapter(supportFragmentManager, emojiMarketGroupTitle.zip(emojiMarketGroupFragment))
        with(findViewById<LmViewPager>(ViewIds.vpEmojiMarket)) {
            offscreenPageLimit = 1
            // Swiping is turned off, so pages change only through setCurrentItem from the type
            // list.
            slidable = false
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {}
                override fun onPageScrollStateChanged(arg0: Int) {}
                override fun onPageSelected(p0: Int) {
                    // Keeps the type list's selection in step with the page shown.
                    emojiMarketAdapter.selectItem(p0)
                }
            })
        }
        // The type list is built and then hidden, so the single page is reached without it.
        findViewById<RecyclerView>(ViewIds.rvEmojiType).run { hide() }

    }

    /**
     * Ignored while finishing, so no dialog is shown on a closing activity.
     */
    override fun onItemClick(entity: StickerInfo, pathThumbnail: String, isGif: Boolean) {
        if (!isFinishing) {
            val fm = fragmentManager
            val ft = fm.beginTransaction()
            // Removing any earlier preview under the same tag in the same transaction keeps at
            // most one preview dialog on screen.
            val prev = fm.findFragmentByTag("gif_preview_dialog_frg")
            if (prev != null) {
                ft.remove(prev)
            }
            val preGif = PreviewGifDialogFragment()
            // The dialog uses this activity's renderer rather than a renderer of its own.
            preGif.setRenderer(qmojiRender)
            preGif.setSticker(entity, pathThumbnail)
            preGif.show(ft, "gif_preview_dialog_frg")
            Log.i(TAG, "click sticker name " + entity.name + " sticker id " + entity.id)
        }
    }

    override fun onResume() {
        super.onResume()
        // The surface is resumed before the renderer, the reverse of the order in onPause.
        findViewById<GLSurfaceView>(ViewIds.GLSurfaceView).onResume()
        qmojiRender.onResume()
    }

    override fun onPause() {
        qmojiRender.onPause()
        // The renderer is paused and uninitialised before the GL surface pauses.
        qmojiRender.uninit()
        findViewById<GLSurfaceView>(ViewIds.GLSurfaceView).onPause()
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Unregistering first stops avatar events from reaching the activity after the renderer is
        // released.
        qmojiRender.release()
    }

    @Subscribe
    fun handlePersonAvatarEvent(event: PersonAvatarEvent) {
        refreshAvatar()
    }

    @Subscribe
    fun handleSkinChangeEvent(event: SkinChangeEvent) {
        refreshAvatar()
    }

    private fun refreshAvatar() {
        // Runs after a 300 ms delay on the UI thread; without an avatar file the app logo is
        // shown.
        uithread(300L) {
            if (QmojiPaths.avatarPath().exists()) {
                val bitmap = BitmapFactory.decodeFile(QmojiPaths.avatarPath())
                findViewById<CircleImageView>(ViewIds.ivEmojiAvatar).setImageBitmap(bitmap)
            } else {
                findViewById<CircleImageView>(ViewIds.ivEmojiAvatar).setImageResource(R.drawable.icon_aboutus_logo)
            }
        }
    }

    override fun onBackPressed() {
        // Back sends the task to the background instead of finishing, so the renderer and market
        // survive.
        moveTaskToBack(true)
    }

    private fun initRenderer() {
        qmojiRender = QmojiRenderer()
        // The preview is 128 dp square, converted to pixels. The colour is written as a Long
        // because 0xffffffff does not fit an Int literal; toInt() gives the same 32 bits.
        qmojiRender.bindSurface(findViewById(ViewIds.GLSurfaceView), false, false, 128.toPx().toInt(), 128.toPx().toInt(), QmSettings.designWidth, QmSettings.designHeight, 0xffffffffL.toInt())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any returning activity with data, whatever its request code, rebuilds the market with
        // fresh fragments and sets marketLoaded.
        if (data != null && !isFinishing) {
            setupMarket()
        }
    }
}
