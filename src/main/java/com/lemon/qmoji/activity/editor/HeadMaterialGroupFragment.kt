/*
 * Shows one group of head assets for a single part type as a selectable four-column grid and
 * passes each pick to the host activity. The group, type and asset list come from the constructors
 * or newInstance, and the mergeGroup and showDisableItem flags are derived from the companion type
 * lists. onSaveInstanceState and restoreState carry these values across recreation. initView
 * builds thumbnail items in asset order, preselects the cached asset or else the first one, and
 * attaches the adapter and the spacing. A click selects and caches the item, notifies the listener
 * and reports analytics.
 */
package com.lemon.qmoji.activity.editor

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.lemon.common.extension.toPx
import com.lemon.common.presenter.BaseFragment
import com.lemon.qmoji.AppResources
import com.lemon.qmoji.R
import com.lemon.qmoji.analytics.report.ReportManager
import com.lemon.qmoji.analytics.report.ShareTarget
import com.lemon.qmoji.app.QmojiPaths
import com.lemon.qmoji.data.QmSettings
import com.lemon.qmoji.data.source.Asset
import com.lemon.ui.adapter.SelectableAdapter
import com.lemon.ui.adapter.SelectableItem
import com.lemon.ui.adapter.create
import com.lemon.ui.decoration.ItemOffsetDecoration
import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap

class HeadMaterialGroupFragment() :
    BaseFragment() {

    constructor(
        groupId: Int,
        typeId: String,
        assets: List<Asset>
    ): this() {
        this.groupId = groupId
        this.typeId = typeId
        this.assets = assets
        // A type can be in both lists. For example, "wrinkle" sets showDisableItem and mergeGroup
        // to true.
        showDisableItem = isDisableItemType(typeId)
        mergeGroup = isMergeGroupType(typeId)
    }

    constructor(
        groupId: Int,
        typeId: String,
        assets: List<Asset>,
        clearIDArr: List<Int>
    ): this() {
        this.groupId = groupId
        this.typeId = typeId
        this.assets = assets
        showDisableItem = isDisableItemType(typeId)
        mergeGroup = isMergeGroupType(typeId)
        // These ids are sent to the listener before every pick in a merge group.
        clearIdList = clearIDArr
    }

    private var selectListener: SelectHeadMaterialListener? = null
    /**
     * Set in onStop and read by the next initView of the same instance. It isn't written to the
     * Bundle.
     */
    private var scrollOffset:Int = 0
    private lateinit var adapter :SelectableAdapter<String>
    /**
     * Kept per instance, so each fragment sends the first-use event at most once.
     */
    var firstUse = true
    var typeId = ""
        private set
    private var groupId = -1
    private var assets : List<Asset> = arrayListOf<Asset>()
    private var clearIdList : List<Int> = arrayListOf<Int>()

    private fun callSelectListener(assetId:Int){
        selectListener?.onHeadSelected(assetId)
    }

    private val itemClickListener =
        { adapter: SelectableAdapter<String>, _: View, position: Int, item: SelectableItem<String> ->
            adapter.selectItem(item.itemId)
            SelectUtil.cacheMaterial(typeId,item.itemId)
            if (mergeGroup) {
                // For merge groups the listener receives every id in clearIdList in list order,
                // and only then the clicked asset id.
                for (id in clearIdList) {
                    callSelectListener(id)
                }
                // Indexing assets by the adapter position works because initView builds headItems
                // in the same order as assets.
                callSelectListener(assets[position].id!!)
            }
            else {
                callSelectListener(assets[position].id!!)
            }
            val options = HashMap<String, String>()
            options["gender"] = if (QmSettings.isBoyGender) "male" else "female"
            options["category"] = typeId
            options["assetId"] = assets[position].id!!.toString()

            if (QmSettings.isFirstUseEvent && firstUse) {
                // Cleared before reporting, so later clicks send only the regular event below.
                firstUse = false
                ReportManager.getInstance().report("first_use_head_edit_page_click_material",
                    options,
                    ShareTarget.UM,
                    ShareTarget.TOUTIAO)
            }
            ReportManager.getInstance().report("head_edit_page_click_material", options, ShareTarget.UM, ShareTarget.TOUTIAO)
        }
    private  var showDisableItem = false
    private  var mergeGroup = false


    companion object {
        /**
         * Checked with exact string matches by isDisableItemType.
         */
        val disableItemTypes = arrayOf(
            "beard",
            "nevus",
            "wrinkle",
            "glass",
            "hat"
        )
        /**
         * Checked with exact string matches by isMergeGroupType, which sets mergeGroup.
         */
        val mergeGroupTypes = arrayOf(
            "eyebag",
            "dimple",
            "wrinkle",
            "taitou",
            "fishtailline"
        )

        /**
         * Bundle keys. onSaveInstanceState and restoreState must use the same key for each value.
         */
        var GROUP_ID = "group_id"
        var typeIdKey = "type_id"
        var assetDataKey = "assert_data"
        var mergeGroupKey = "is_merge_group"
        var showDisableItemKey = "show_disable_item"
        var clearIdArrKey = "clear_id_arr"

        fun newInstance(
            groupId: Int,
            typeId: String,
            assets: List<Asset>
        ) = HeadMaterialGroupFragment(groupId, typeId, assets)

        fun newInstanceWithClearIds(
            groupId: Int,
            typeId: String,
            assets: List<Asset>,
            clearIDArr: List<Int>
        ) = HeadMaterialGroupFragment(groupId, typeId, assets, clearIDArr)

        fun isDisableItemType(type: String) = disableItemTypes.contains(type)
        fun isMergeGroupType(type: String) = mergeGroupTypes.contains(type)


        /**
         * 5 converted to pixels once, when the companion is initialised, and used as every grid
         * item's inset by ItemOffsetProvider.
         */
        val itemOffsetPx = 5.toPx().toInt()

        interface SelectHeadMaterialListener {
            fun onHeadSelected(assetId: Int)
        }
    }


    override fun onSaveInstanceState(outState: Bundle?) {
        // The lists are cast to Serializable so the Bundle can store them. The restore side reads
        // them back as ArrayList.
        outState?.putSerializable(assetDataKey, assets as Serializable)
        outState?.putSerializable(clearIdArrKey, clearIdList as Serializable)
        outState?.putString(typeIdKey, typeId)
        outState?.putInt(GROUP_ID, groupId)
        outState?.putBoolean(mergeGroupKey, mergeGroup)
        outState?.putBoolean(showDisableItemKey, showDisableItem)
        super.onSaveInstanceState(outState)
    }

    /**
     * Runs only when a Bundle exists. On a fresh start the values passed to the constructor are
     * kept.
     */
    private fun restoreState(savedInstanceState: Bundle?) {
        savedInstanceState?.apply {
            assets = getSerializable(assetDataKey) as ArrayList<Asset>
            clearIdList = getSerializable(clearIdArrKey) as  ArrayList<Int>
            typeId = getString(typeIdKey)
            groupId = getInt(GROUP_ID)
            mergeGroup = getBoolean(mergeGroupKey)
            showDisableItem = getBoolean(showDisableItemKey)
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The host context must implement SelectHeadMaterialListener, otherwise this cast throws
        // ClassCastException.
        selectListener = context as SelectHeadMaterialListener
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_head_group
    }

    override fun initView(contentView: View, savedInstanceState: Bundle?) {
        // Restoring first matters because every step below reads assets and typeId.
        restoreState(savedInstanceState)
        view!!.findViewById<RecyclerView>(AppResources.ViewIds.rvHeads).apply {
            layoutManager = GridLayoutManager(this@HeadMaterialGroupFragment.context, 4)
        }
        val path = QmojiPaths.pathAccessor.getAssetDir()
        val headItems = ArrayList<SelectableItem<String>>();
        // Each thumbnail path is asset dir + "/" + asset.path + "/thumbnail.png", and the item id
        // is the asset id.
        assets.indices.forEach {
            headItems.add(
                create("$path/${assets[it].path}/thumbnail.png" , assets[it].id!!)
            )
        }

        adapter = SelectableAdapter(R.layout.layout_head_item, HeadItemBinder::bindItem, itemClickListener)
        adapter.addData(headItems)
            .runAsync {
                if(scrollOffset != 0)
                    view!!.findViewById<RecyclerView>(AppResources.ViewIds.rvHeads).scrollBy(0, scrollOffset)
            }

        if (assets.isNotEmpty()) {
            var assetId : Any = SelectUtil.getMaterial(typeId)
            // A cached value of 0 is treated as no earlier pick, so the first asset of the group
            // is preselected.
            if (assetId == 0) {
                assetId = assets[0].id!!
            }
            adapter.selectItem(assetId)
        }

        view!!.findViewById<RecyclerView>(AppResources.ViewIds.rvHeads).adapter = adapter
        view!!.findViewById<RecyclerView>(AppResources.ViewIds.rvHeads).addItemDecoration(
            ItemOffsetDecoration (
                block = ItemOffsetProvider::getItemRect
            )
        )
    }

    override fun onStop() {
        // Records the vertical scroll so that a rebuilt view can return to the same spot.
        scrollOffset = view!!.findViewById<RecyclerView>(AppResources.ViewIds.rvHeads).computeVerticalScrollOffset()
        super.onStop()
    }



}
