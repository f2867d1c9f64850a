/*
 * Shows a three-column grid of full-body outfits for the stored body form and reports each chosen
 * outfit's id, plus one id for each of seven limb parts, to the hosting activity. initData parses
 * that form's index.json into two structures: the list of body assets shown in the grid, and a map
 * that resolves limb pieces by name. initView builds the grid from that list, then a side stage
 * list with one row per three items. The stage follows the grid's scrolling. The animating flag,
 * set by the selection animations, blocks clicks while it is true, and scrollOffset carries the
 * grid position from onStop to the next list refresh.
 */
package com.lemon.qmoji.activity.editor

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.graphics.Rect
import com.google.gson.Gson
import com.lemon.common.ActivityMgr
import com.lemon.common.extension.toPx
import com.lemon.common.presenter.BaseFragment
import com.lemon.qmoji.AppResources
import com.lemon.qmoji.R
import com.lemon.qmoji.app.BodyPart
import com.lemon.qmoji.app.BodyShape
import com.lemon.qmoji.app.BodyTrait
import com.lemon.qmoji.app.Gender
import com.lemon.qmoji.app.QmojiPaths
import com.lemon.qmoji.analytics.report.ReportManager
import com.lemon.qmoji.analytics.report.ShareTarget
import com.lemon.qmoji.data.QmSettings
import com.lemon.qmoji.data.source.Asset
import com.lemon.qmoji.data.source.Bodily
import com.lemon.ui.adapter.SelectableAdapter
import com.lemon.ui.adapter.SelectableItem
import com.lemon.ui.adapter.create
import com.lemon.ui.decoration.ItemOffsetDecoration
import com.lemon.ui.util.hide
import com.lemon.ui.util.loadImage
import com.lemon.ui.util.show
import com.tencent.mars.xlog.Log
import java.io.FileReader

/**
 * The no-argument constructor leaves groupId at -1; only the secondary constructor and restored
 * state set it.
 */
class FullClothesFragment() : BaseFragment() {

    private var listener: SelectClothMaterialListener? = null

    constructor(groupId: Int) : this() {
        this.groupId = groupId
    }

    override fun onAttach(activity: Context?) {
        super.onAttach(activity)
        // The cast throws if the host activity does not implement SelectClothMaterialListener.
        listener = activity as SelectClothMaterialListener
    }

    /**
     * True from the start to the end of a selection animation; the click handler ignores taps
     * while it is set.
     */
    private var animating = false
    /**
     * Vertical grid offset saved in onStop and replayed after the next list refresh; 0 means
     * nothing to restore.
     */
    private var scrollOffset = 0
    /**
     * Keeps the first-use report to at most one send per fragment instance.
     */
    private var firstUseEvent = true
    private var groupId: Int = -1

    /**
     * Body assets in file order, skipping names that start with style0; grid position i is
     * clothes[i].
     */
    private val clothes: MutableList<Asset> = mutableListOf()
    /**
     * Ids of every non-body asset, keyed as typeid + "_" + asset name; a later duplicate key
     * overwrites an earlier one.
     */
    private val clothIdsByPart: MutableMap<String, Int> = mutableMapOf()

    override fun getLayoutId(): Int {
        return R.layout.fragment_full_clothes
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        outState?.putInt(groupIdKey, groupId)
    }

    private fun restoreGroupId(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is absent.
            groupId = savedInstanceState.getInt(groupIdKey)
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        restoreGroupId(savedInstanceState)

        val gson = Gson()
        var indexPath = ""
        val bodyShape: String = QmSettings.bodilyForm

        // Picks the asset folder for the stored body form; if no branch matches, indexPath stays
        // empty and the read goes to "/index.json".
        when {
            bodyShape == BodyShape.FAT.value -> indexPath = QmojiPaths.pathAccessor.fatPath()
            bodyShape == BodyShape.STRONG.value -> indexPath = QmojiPaths.pathAccessor.strongPath()
            bodyShape == BodyTrait.CHUBBINESS.value -> indexPath = QmojiPaths.pathAccessor.chubbinessPath()
            bodyShape == BodyTrait.HOT.value -> indexPath = QmojiPaths.pathAccessor.hotPath()
            bodyShape == BodyTrait.NORMAL.value -> {
                // The normal trait is the only branch that also depends on gender.
                indexPath = if (QmSettings.gender == Gender.MALE.value) QmojiPaths.pathAccessor.maleNormalPath() else QmojiPaths.pathAccessor.femaleNormalPath()
            }
        }

        try {
            // use closes the reader once Gson has parsed it; each component is then routed either
            // to clothes or to clothIdsByPart.
            FileReader("$indexPath/index.json").use { gson.fromJson(it, Bodily::class.java) }.components.also {
                for (j in 0 until it.size) {
                    // A component with null assets throws here, which falls into the catch below.
                    val componentAssets: List<Asset> = it[j].assets!!
                    if (componentAssets.isNotEmpty()) {
                        val key = it[j].typeid
                        if (key.startsWith(BodyPart.BODY.value)) {
                            for (k in componentAssets.indices) {
                                // Body styles whose names start with style0 are left out of the
                                // grid entirely.
                                if (componentAssets[k].name!!.startsWith("style0")) continue
                                clothes.add(componentAssets[k])
                            }
                        } else {
                            for (k in componentAssets.indices) {
                                val name = componentAssets[k].name
                                val id = componentAssets[k].id
                                val idKey = key + "_" + name
                                // Assets without an id are not added to the map, so later lookups
                                // for them yield 0.
                                id?.also {
                                    clothIdsByPart[idKey] = it
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any read, parse or null failure marks the data as bad and calls killAllActivity,
            // instead of showing a partial list.
            Log.e(TAG, e.message)
            QmSettings.isDataResourceBad = true
            ActivityMgr.instance().killAllActivity()
        }
    }

    override fun initView(contentView: View, savedInstanceState: Bundle?) {
        // Each grid item carries its thumbnail path as data and the asset id as item id; a null id
        // throws.
        val listData = clothes.indices.map { i ->
            create(
                "${QmojiPaths.pathAccessor.basePath()}/${clothes[i].path}/thumbnail.png",
                clothes[i].id!!
            )
        }

        val rvClothes = view!!.findViewById<RecyclerView>(AppResources.ViewIds.rvClothes)
        // The three columns must match the divisor used for stage rows in setupStageList and in
        // the click handler.
        rvClothes.layoutManager = GridLayoutManager(this.context, 3)
        val adapter = SelectableAdapter<String>(R.layout.layout_clothes_item,
            { view: View?, position: Int, _: SelectableItem<String> ->
                val ivClothesItem = view?.findViewById<ImageView>(R.id.ivClothesItem)
                ivClothesItem?.loadImage(listData[position].itemData)
            },
            { adapter: SelectableAdapter<String>, _: View, position: Int, selectableItem: SelectableItem<String> ->
                if (!animating) {
                    adapter.selectItem(selectableItem.itemId)
                    view!!.findViewById<RecyclerView>(AppResources.ViewIds.rvClothes).smoothScrollToPosition(position)
                    view!!.findViewById<RecyclerView>(AppResources.ViewIds.rvStage).smoothScrollToPosition(position / 3)
                    // The cached id lets the next build reselect this outfit.
                    SelectUtil.cacheMaterial(clothesKey, selectableItem.itemId)

                    selectCloth(position)
                }
            }, null, { _: SelectableAdapter<String>, v: View, selected: Boolean ->
                val ivClothesItem = v.findViewById<ImageView>(R.id.ivClothesItem)
                val shadowView = v.findViewById<View>(R.id.shadowView)
                animateSelection(ivClothesItem, shadowView, selected)

            }
            , true)
        adapter.addData(listData)
        adapter.runAsync {
            //刷新列表时若有恢复滚动则滚动
            if (scrollOffset != 0) {
                view!!.findViewById<RecyclerView>(AppResources.ViewIds.rvClothes).scrollBy(0, scrollOffset)
            }
        }
        rvClothes.adapter = adapter

        // A cached value of 0 means no earlier choice, so the first outfit is preselected.
        if (clothes.isNotEmpty()) {
            val clothesSelection = SelectUtil.getMaterial(clothesKey)
            adapter.selectItem(if (clothesSelection == 0) clothes[0].id!! else clothesSelection)
        }

        // All item offsets are zero, so cells sit edge to edge.
        rvClothes.addItemDecoration(ItemOffsetDecoration(block = { _, _ -> Rect(0, 0, 0, 0) }))
        setupStageList(listData.size)
    }

    /**
     * Reports the outfit id first and then one id per limb part, in this fixed order; a part with
     * no matching piece is reported as 0.
     */
    private fun selectCloth(position: Int) {
        val clothId = clothes[position].id!!
        notifyMaterialChanged(clothId)
        trackClothClick(clothId)

        val clothName = clothes[position].name
        applyPartSelection(BodyPart.ARM, clothName)
        applyPartSelection(BodyPart.FOREARM, clothName)
        applyPartSelection(BodyPart.HAND, clothName)
        applyPartSelection(BodyPart.HIP, clothName)
        applyPartSelection(BodyPart.THIGH, clothName)
        applyPartSelection(BodyPart.LEG, clothName)
        applyPartSelection(BodyPart.FOOT, clothName)
    }

    /**
     * Builds the same key shape as initData, "<part value>_<cloth name>"; a null cloth name sends
     * nothing for that part.
     */
    private fun applyPartSelection(part: BodyPart, clothName: String?) {
        clothName?.let {
            val idKey = "${part.value}_$it"
            notifyMaterialChanged(clothIdsByPart[idKey] ?: 0)
        }
    }

    private fun setupStageList(size: Int) {
        // Rows are the size divided by 3, rounded up. For example, 7 items give 7 % 3 = 1, then 1
        // + 7 / 3 = 3 rows, while 6 items give 2 rows.
        val row = size % 3
        val rows = (if (row > 0) { 1 } else { 0 }) + size / 3
        val stageData: MutableList<SelectableItem<Int>> = mutableListOf()
        // Each stage row uses its index as both its item id and its data.
        repeat(rows) {
            stageData.add(create(it, it))
        }

        val rvStage = view!!.findViewById<RecyclerView>(AppResources.ViewIds.rvStage)
        rvStage.layoutManager = LinearLayoutManager(this.context)
        val stageAdapter = SelectableAdapter<Int>(R.layout.layout_clothes_stage_item,
            { view: View?, _: Int, _: SelectableItem<Int> ->
                val stageView = view?.findViewById<ImageView>(R.id.stageView)
                stageView?.setBackgroundResource(R.drawable.img_clothes_item_stage_bg)
            })
        stageAdapter.addData(stageData)
        rvStage.adapter = stageAdapter

        // Links grid scrolling to the stage list so the two move together during a drag or fling.
        view!!.findViewById<RecyclerView>(AppResources.ViewIds.rvClothes).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(view: RecyclerView?, dx: Int, dy: Int) {
                // Deltas that arrive while the grid's scroll state is idle, such as those from a
                // scrollBy call, are skipped.
                if (view?.scrollState == RecyclerView.SCROLL_STATE_IDLE) return
                view!!.findViewById<RecyclerView>(AppResources.ViewIds.rvStage).scrollBy(dx, dy)
            }
        })
    }

    /**
     * Before onAttach the listener is null, so selections made then go nowhere.
     */
    private fun notifyMaterialChanged(id: Int) {
        listener?.onMaterialSelected(id)
    }

    /**
     * When selected, the shadow grows from scale 0 to 1 while the image rises 15 dp over 200 ms.
     * When deselected, the shadow shrinks and the image drops back. Both start from the current
     * translationY.
     */
    private fun animateSelection(ivClothesItem: ImageView?, shadowView: View?, isSelected: Boolean) {
        if (ivClothesItem == null || shadowView == null)
            return

        (if (isSelected) {
            ivClothesItem.let {
                val scaleX = ObjectAnimator.ofFloat(shadowView, "scaleX", 0f, 1f)
                val scaleY = ObjectAnimator.ofFloat(shadowView, "scaleY", 0f, 1f)
                val animator = ObjectAnimator.ofFloat(it, "translationY", it.getTranslationY(),
                        it.getTranslationY() - 15.toPx().toFloat())
                val animSet = AnimatorSet()
                animSet.playTogether(scaleX, scaleY, animator)
                animSet.duration = 200
                animSet.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {}
                    override fun onAnimationEnd(animation: Animator?) {
                        animating = false
                    }
                    override fun onAnimationCancel(animation: Animator?) {}
                    override fun onAnimationStart(animation: Animator?) {
                        // The shadow is shown at the start so its growth is visible.
                        shadowView.show()
                        animating = true
                    }
                })
                animSet
            }
        } else {
            ivClothesItem.let {
                val scaleX = ObjectAnimator.ofFloat(shadowView, "scaleX", 1f, 0f)
                val scaleY = ObjectAnimator.ofFloat(shadowView, "scaleY", 1f, 0f)
                val animator = ObjectAnimator.ofFloat(it, "translationY", it.getTranslationY(),
                    it.getTranslationY() + 15.toPx().toFloat())
                val animSet = AnimatorSet()
                animSet.playTogether(scaleX, scaleY, animator)
                animSet.duration = 200
                animSet.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {}
                    override fun onAnimationEnd(animation: Animator?) {
                        // The shadow is hidden only after the shrink finishes.
                        shadowView.hide()
                        animating = false
                    }
                    override fun onAnimationCancel(animation: Animator?) {}
                    override fun onAnimationStart(animation: Animator?) {
                        animating = true
                    }
                })
                animSet
            }
        }).start()
    }

    /**
     * Sends the outfit id with the gender and body form on every tap to two report targets. The
     * first-use event also goes out, but only while QmSettings still flags first use and this
     * instance has not sent it yet.
     */
    private fun trackClothClick(clothId: Int) {
        // 物料点击: 埋点
        val eventProps: HashMap<String, String> = hashMapOf(
                "gender" to if (QmSettings.isBoyGender) "male" else "female",
                "bodilyform" to QmSettings.bodilyForm
        )
        eventProps["body"] = clothId.toString()
        if (QmSettings.isFirstUseEvent && firstUseEvent)
        {
            firstUseEvent = false
            ReportManager.reporter().report("first_use_clothes_edit_page_click_material", eventProps, ShareTarget.UM, ShareTarget.TOUTIAO)
        }
        ReportManager.reporter().report("clothes_edit_page_click_material", eventProps, ShareTarget.UM, ShareTarget.TOUTIAO)
    }

    override fun onStop() {
        // Read before super.onStop and replayed by the adapter's runAsync callback when the list
        // is rebuilt.
        scrollOffset = view!!.findViewById<RecyclerView>(AppResources.ViewIds.rvClothes).computeVerticalScrollOffset()

        super.onStop()
    }

    /**
     * Receives the outfit id and then seven limb-part ids per selection, with 0 where no piece
     * matched.
     */
    interface SelectClothMaterialListener {
        fun onMaterialSelected(materialId: Int)
    }

    companion object {
        val TAG = "FragmentFullClothes"
        /**
         * Bundle key under which groupId survives recreation.
         */
        private val groupIdKey = "group_id"
        /**
         * SelectUtil cache key for the last chosen outfit id.
         */
        private val clothesKey = "clothes"

        /**
         * Equivalent to the secondary constructor; the id is saved in onSaveInstanceState, not in
         * arguments.
         */
        fun newInstance(groupId: Int) : FullClothesFragment {
            return FullClothesFragment(groupId)
        }
    }
}
