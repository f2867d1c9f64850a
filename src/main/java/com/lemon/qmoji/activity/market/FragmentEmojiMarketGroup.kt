/*
 * Shows one group of stickers as a three-column grid and fills each cell either from a PNG already
 * on disk or by downloading the sticker and then rendering it with the host activity's
 * QmojiRenderer. The sticker's file path is its key throughout: itemBinder stores it as the
 * sticker's tag and as the row's key in stickerViewMap. Download failures and renderer callbacks
 * arrive later and use that key to find the row again. A row whose loading view is animating
 * ignores clicks; other clicks go to the host's OnItemClickListener and to two analytics reports.
 * initView reads the renderer by casting the activity to EmojiMarketActivity, so any other host
 * fails there.
 */
package com.lemon.qmoji.activity.market

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.lemon.common.extension.exists
import com.lemon.common.extension.removeListFiles
import com.lemon.common.extension.toPx
import com.lemon.common.presenter.BaseFragment
import com.lemon.common.util.DeviceUtils
import com.lemon.common.util.QuickClickUtil
import com.lemon.qmoji.R
import com.lemon.qmoji.activity.market.loader.StickerExecutor
import com.lemon.qmoji.activity.market.loader.StickerLoadRunnable
import com.lemon.qmoji.app.QmojiPaths
import com.lemon.qmoji.app.UpdateType
import com.lemon.qmoji.analytics.report.ReportManager
import com.lemon.qmoji.analytics.report.ShareTarget
import com.lemon.qmoji.data.QmSettings
import com.lemon.qmoji.data.response.emotion.StickerInfo
import com.lemon.qmoji.data.source.SyncSourceManager
import com.lemon.qmoji.puppet.QmojiRenderer
import com.lemon.ui.adapter.GridSpanSizeLookup
import com.lemon.ui.adapter.SelectableAdapter
import com.lemon.ui.adapter.SelectableItem
import com.lemon.ui.adapter.create
import com.lemon.ui.decoration.ItemOffsetDecoration
import com.lemon.ui.util.hide
import com.lemon.ui.util.loadImageSkipMemory
import com.lemon.ui.util.show
import com.lemon.ui.views.EmptyRecyclerView
import com.lemon.ui.views.PointProgressView
import com.lemon.ui.views.RetryView
import com.tencent.mars.xlog.Log
import java.lang.ref.WeakReference

class FragmentEmojiMarketGroup() : BaseFragment() {

    /**
     * Implemented by the host activity; it receives the sticker, the PNG path that keys its row,
     * and the sticker's GIF flag.
     */
    interface OnItemClickListener {
        fun onItemClick(item: StickerInfo, pathThumbnail: String, isGif: Boolean)
    }

    /**
     * Shared with the host activity; results come back through renderListener, keyed by the tag
     * passed to loadSticker.
     */
    private lateinit var qmojiRender: QmojiRenderer
    private var scrollOffset = 0
    private lateinit var onItemClickListener: OnItemClickListener
    private lateinit var mAdapter: SelectableAdapter<String>
    /**
     * True on entry for upgrading users; the first row bound then takes the download branch and
     * resets it, so later rows trust files on disk again.
     */
    private var upgradeUser = false
    /**
     * Stays -1 unless the secondary constructor or the saved bundle sets it.
     */
    private var groupId = -1
    private val TAG = "FragmentEmojiMarketGroup"

    /**
     * The no-argument constructor is the one the framework uses when it recreates the fragment, so
     * groupId then comes only from the saved bundle.
     */
    constructor(groupId: Int) : this() {
        this.groupId = groupId
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_emoji_market_group
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)

        // Read back under the same key at the start of initView.
        outState?.putInt(groupIdKey, groupId)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Assigned only when the activity implements the interface; the click handler calls it
        // without checking.
        if (activity is OnItemClickListener) {
            onItemClickListener = activity as OnItemClickListener
        }

    }


    override fun initView(contentView: View, savedInstanceState: Bundle?) {
        // A restored value replaces whatever the constructor set.
        savedInstanceState?.let {
            groupId = it.getInt(groupIdKey)
        }

        upgradeUser = (QmSettings.userType == UpdateType.UPGRADE.value)

        // With the listed files removed, exists() fails for every row, so each sticker is
        // downloaded and rendered again.
        if (upgradeUser) {
            //对于更新用户，清空已经下载的表情图片
            QmojiPaths.pngPath.removeListFiles()
        }

        // Only stickers stored for the figure's current gender folder and bodily form are listed.
        val stickers = SyncSourceManager.queryStickerList(QmojiPaths.genderFolder, QmSettings.bodilyForm)
        qmojiRender = (activity as EmojiMarketActivity).qmojiRender

        // Initialize emojis to be displayed (emoji resources) 初始化表情（直接显示）
        val layoutManager = GridLayoutManager(context, 3) // span count为3列
        mAdapter = SelectableAdapter(R.layout.layout_market_item, itemBinder, itemClickHandler)
        layoutManager.spanSizeLookup = GridSpanSizeLookup(mAdapter, layoutManager)

        with(view!!.findViewById<EmptyRecyclerView>(R.id.rvEmojiMarket)) {
            setLayoutManager(layoutManager)
        }

        // Rows are set before the optional header is added and before the adapter is attached to
        // the list.
        mAdapter.setData(createStickerItems(stickers))
        mAdapter.addHeaderView(createHeaderView())
        view!!.findViewById<EmptyRecyclerView>(R.id.rvEmojiMarket).adapter = mAdapter

        // The reload view is registered as the list's empty view; its retry action below refills
        // the data.
        view!!.findViewById<EmptyRecyclerView>(R.id.rvEmojiMarket).setEmptyView(view!!.findViewById<ReloadView>(R.id.reloadView))
        // Every item gets the same Rect: horizontal spacing left and right, vertical spacing top
        // and bottom, each 8 converted to pixels once in the companion.
        view!!.findViewById<EmptyRecyclerView>(R.id.rvEmojiMarket).addItemDecoration(
            ItemOffsetDecoration(
                QmSettings.isSpringDoggySwitchOn,
                { _, _ ->
                    Rect(
                        getHorizontalSpacing(), getVerticalSpacing(),
                        getHorizontalSpacing(), getVerticalSpacing()
                    )
                }
            )
        )

        // Retry re-syncs the whole list; on success the stored stickers of the figure's gender and
        // form replace the data and the reload view hides, on failure it shows its error state.
        view!!.findViewById<ReloadView>(R.id.reloadView)?.setRetryAction {
            SyncSourceManager.syncEmotionList {
                onSuccess {
                    mAdapter.setData(createStickerItems(SyncSourceManager.queryStickerList(QmojiPaths.genderFolder, QmSettings.bodilyForm)))
                    view!!.findViewById<ReloadView>(R.id.reloadView)?.apply {
                        hideAll()
                    }
                }

                onFailure {
                    view!!.findViewById<ReloadView>(R.id.reloadView)?.apply {
                        showError()
                    }
                }
            }
        }
        // Up to 100 bound rows are kept without rebinding, so scrolling back does not re-run
        // itemBinder and start another download.
        view!!.findViewById<EmptyRecyclerView>(R.id.rvEmojiMarket).setItemViewCacheSize(100)
    }

    private fun createHeaderView(): View? {
        // The header exists only while the spring switch is on; otherwise null is passed to
        // addHeaderView.
        return if (QmSettings.isSpringDoggySwitchOn) MarketHeaderView(context!!) else null
    }

    private fun createStickerItems(items: List<StickerInfo>): List<SelectableItem<String>> {
        return items.map {
            // For a sticker named smile with id 12, the path is pngPath + "/smile_12" + pngSuffix;
            // the same string is checked on disk, used as the row key and loaded once rendering
            // succeeds.
            create(
                QmojiPaths.pngPath + "/" + it.name + "_" + it.id + QmojiPaths.pngSuffix,
                it
            )
        }
    }

    private fun renderSticker(sticker: StickerInfo) {
        // The download callbacks may run on the executor's thread, so the renderer call is posted
        // to the UI thread; the sticker is rendered at 256 by 256, and its tag comes back in
        // renderListener.
        uithread {
            qmojiRender.loadSticker(
                sticker.getSpinePathList(),
                getRenderSize(),
                getRenderSize(),
                QmojiPaths.genderFolder,
                QmSettings.bodilyForm,
                QmojiPaths.storageRoot,
                sticker.tag,
                renderListener
            )

        }
    }

    private fun downloadSticker(sticker: StickerInfo) {
        // Success hands the sticker to the renderer; failure puts the row back into its retry
        // state.
        StickerExecutor.execute(StickerLoadRunnable(sticker, {
            onSuccess {
                Log.i(TAG, "onSuccess->savePath:" + it.tag)
                renderSticker(it)
            }
            onFailure {
                Log.e(TAG, "onFailure->sticker load failed, sticker name: " + it.name)
                resetItemState(sticker)
            }
        }))
    }

    private fun resetItemState(sticker: StickerInfo) {
        uithread {
            // The tag is set in itemBinder before any download starts, so it is present here.
            clearItemStatus(sticker.tag!!)
        }
    }

    fun clearItemStatus(stickerTag: String) {
        if (stickerTag.isNotEmpty()) {
            // The row may have been collected or rebound to another sticker; then nothing is
            // changed.
            val relativeLayout = stickerViewMap[stickerTag]?.get()
            val retryButton = relativeLayout?.findViewById<RetryView>(R.id.btnRetry)
            retryButton?.show()

            val loadingView = relativeLayout?.findViewById<PointProgressView>(R.id.itemLoadingView)
            loadingView?.apply {
                stopAnimation()
                hide()
            }
        }
    }

    private fun bindStickerViewItem(view: View?, sticker: StickerInfo) {
        val loadingView = view?.findViewById<PointProgressView>(R.id.itemLoadingView)
        val retryButton = view?.findViewById<RetryView>(R.id.btnRetry)
        // The listener captures this binding's sticker; a click restarts the loading animation,
        // hides itself and downloads the same sticker again.
        retryButton?.setOnClickListener {
            loadingView?.startAnimation()
            retryButton.hide()
            downloadSticker(sticker)
        }
    }

    override fun onStop() {
        // The list's vertical scroll offset is read while the view still exists, before the stop
        // is passed on.
        scrollOffset = view!!.findViewById<EmptyRecyclerView>(R.id.rvEmojiMarket).computeVerticalScrollOffset()
        super.onStop()
    }


    /**
     * Clicks are dropped when QuickClickUtil.checkQuickClick(300) returns true.
     */
    private val itemClickHandler: SelectableAdapter<String>.(View, Int, SelectableItem<String>) -> Unit =
        { _, _, data ->
            if (!QuickClickUtil.checkQuickClick(300)) {
                // An animating loading view marks a sticker whose download or render has not
                // finished.
                val visible = stickerViewMap[data.itemData]?.get()?.findViewById<PointProgressView>(
                    R.id.itemLoadingView
                )?.isAnimating()

                if (!visible!!) {
                    val item = data.itemId as StickerInfo
                    onItemClickListener.onItemClick(
                        item,
                        data.itemData,
                        item.isGIF
                    )
                    // Stored before the reports, because baseParams reads stickerName from the
                    // settings.
                    QmSettings.stickerName = item.name!!

                    // The same event name goes to two report targets: the group map with
                    // appearance fields to one, and the base map to the other.
                    ReportManager.getInstance().report("click_sticker_store_page_sticker", groupMap(), ShareTarget.TOUTIAO)
                    ReportManager.getInstance().report("click_sticker_store_page_sticker", commonMap(), ShareTarget.UM)
                    Log.i(TAG, "click sticker name ${item.name} sticker id ${item.id}")
                }

            }

        }

    /**
     * Keyed by the file path; weak references let detached rows be collected. A row bound to
     * another sticker loses its former key, so a late result of that sticker leaves the row alone.
     */
    private val stickerViewMap: HashMap<String, WeakReference<RelativeLayout>> = HashMap()

    /**
     * 当adapter中的单个item被绑定时被调用
     */
    private val itemBinder: (View?, Int, SelectableItem<String>) -> Unit =
        { root, _, data ->
            val sticker = root?.findViewById<ImageView>(R.id.ivMarketIcon)
            val loadingView = root?.findViewById<PointProgressView>(R.id.itemLoadingView)
            val gifLabel = root?.findViewById<ImageView>(R.id.ivGifLabel)
            val rootView = root?.findViewById<RelativeLayout>(R.id.rootView)
            stickerViewMap.values.removeAll { it.get() == rootView }
            stickerViewMap[data.itemData] = WeakReference(rootView)
            val stickerInfo = data.itemId as StickerInfo
            stickerInfo.tag = data.itemData

            // GIF标签目前始终隐藏
            gifLabel?.visibility = View.GONE
            // A recycled row may still show the retry button of the sticker it showed before.
            root?.findViewById<RetryView>(R.id.btnRetry)?.hide()

            if (data.itemData.exists()
                && ((DeviceUtils.isZH(activity!!) && !stickerInfo.path.isNullOrEmpty())
                        || (!DeviceUtils.isZH(activity!!) && !stickerInfo.pathEn.isNullOrEmpty()))
                && upgradeUser.not()
            ) {
                //如果图片存在，直接显示
                sticker?.loadImageSkipMemory(data.itemData)
                // The row may be a recycled one whose animation is still running from an earlier
                // sticker.
                loadingView?.apply {
                    stopAnimation()
                    hide()
                }
            } else {
                //本地不存在图片，启动图片下载
                upgradeUser = false
                // The running animation also blocks clicks on this row until the render callback
                // or clearItemStatus stops it.
                loadingView?.startAnimation()
                bindStickerViewItem(root, stickerInfo)
                downloadSticker(stickerInfo)
            }
        }

    private val renderListener: QmojiRenderer.StickerCallback = object : QmojiRenderer.StickerCallback {
        override fun onFailure(isGif: Boolean, tag: String?) {
            Log.i(TAG, "load sticker fail $tag")

            // A failed render shows the retry button, just like a failed download.
            clearItemStatus(tag!!)
        }

        override fun onSuccess(isGif: Boolean, tag: String?) {
            // Cast to a map with nullable keys so that a null tag can be looked up; a null or
            // stale tag finds no row and nothing changes.
            val relativeLayout = (stickerViewMap as Map<String?, WeakReference<RelativeLayout>>)[tag]?.get()
            val iconView = relativeLayout?.findViewById<ImageView>(R.id.ivMarketIcon)
            // The PNG is loaded from the tag path, the path createStickerItems built for this
            // sticker.
            iconView?.loadImageSkipMemory(tag!!)

            val loadingView = relativeLayout?.findViewById<PointProgressView>(R.id.itemLoadingView)
            loadingView?.apply {
                stopAnimation()
                hide()
            }

            // Also hides a retry button left visible from an earlier failure.
            relativeLayout?.findViewById<RetryView>(R.id.btnRetry)?.hide()
        }
    }

    /**
     * 动画表情的渲染范围这里固定为 256px
     */
    companion object {
        /**
         * 8 is converted by toPx once, when the companion is first initialized.
         */
        private val horizontalSpacing = 8.toPx().toInt()
        private val verticalSpacing = 8.toPx().toInt()
        fun getHorizontalSpacing(): Int {
            return horizontalSpacing
        }

        fun getVerticalSpacing(): Int {
            return verticalSpacing
        }


        private const val stickerRetryViewKey = "_sticker_btnRetry"
        private const val stickerLoadingViewKey = "_sticker_pointLoadingView"
        private const val stickerImageViewKey = "_sticker_imageview"
        private const val emojiTypeMapKey = "emoji_type_map"
        private var renderSize = 256
        fun getRenderSize(): Int {
            return renderSize
        }

        private var groupIdKey = "group_id"
        /**
         * Passes groupId through the secondary constructor; after recreation it comes back from
         * the saved bundle.
         */
        fun newInstance(groupId: Int): FragmentEmojiMarketGroup {
            return FragmentEmojiMarketGroup(groupId)
        }
    }


    /**
     * Fields shared by both report maps, all read from the current settings; gender becomes "male"
     * or "female".
     */
    private fun baseParams(): HashMap<String, String> {
        val map = HashMap<String, String>()
        map["gender"] = if (QmSettings.isBoyGender) "male" else "female"
        map["stickerName"] = QmSettings.stickerName
        map["face"] = QmSettings.faceId.toString()
        map["hair"] = QmSettings.hairId.toString()
        map["eye"] = QmSettings.eyeId.toString()
        map["brow"] = QmSettings.browId.toString()
        map["glass"] = QmSettings.glassId.toString()
        map["hat"] = QmSettings.hatId.toString()
        map["bodilyform"] = QmSettings.bodilyForm
        return map
    }

    private fun commonMap(): HashMap<String, String> {
        return baseParams()
    }

    /**
     * Adds colour and outfit ids and a category field to the base fields; keys that are already
     * there are written again.
     */
    private fun groupMap(): HashMap<String, String> {
        val map = baseParams()
        map["category"] = ""
        map["skin_color"] = QmSettings.skinColorId
        map["hair_color"] = QmSettings.hairColorId
        map["brow"] = QmSettings.browId.toString()
        map["mouth"] = QmSettings.mouthId.toString()
        map["shoe"] = QmSettings.shoeID.toString()
        map["rouge"] = QmSettings.rougeId.toString()
        return map
    }

}
