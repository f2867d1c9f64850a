/*
 * Shows the available body shapes as a three-column grid of preview images and records the user's
 * choice. Shapes come from a skeleton-dir query on the current gender folder, and each one is
 * keyed by its bodilyForm. A tap saves that key to the settings and caches it through SelectUtil,
 * so the grid opens with it selected next time. The tap also notifies the host activity and sends
 * analytics events.
 */
package com.lemon.qmoji.activity.editor

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import com.lemon.common.extension.toPx
import com.lemon.common.presenter.BaseFragment
import com.lemon.qmoji.AppResources
import com.lemon.qmoji.R
import com.lemon.qmoji.analytics.report.ReportManager
import com.lemon.qmoji.analytics.report.ShareTarget
import com.lemon.qmoji.app.QmojiPaths
import com.lemon.qmoji.data.QmSettings
import com.lemon.qmoji.data.db.SkeletonDir
import com.lemon.qmoji.data.db.querySkeletonDir
import com.lemon.ui.decoration.ItemOffsetDecoration
import com.lemon.ui.adapter.SelectableItem
import com.lemon.ui.adapter.SelectableAdapter
import com.lemon.ui.adapter.create
import com.lemon.ui.util.loadImageDiskCache
import com.viewkit.find.util.ViewFinder

class FragmentBodyEditor : BaseFragment() {

    override fun getLayoutId(): Int = R.layout.fragment_body_editor
    /**
     * Set in onAttach from the host context, so it is available before initView runs.
     */
    var selectListener: SelectBodyItemListener? = null
        private set
    /**
     * Makes the first-use event fire at most once per fragment instance, even while the global
     * first-use flag stays true.
     */
    var pendingFirstUseEvent = true

    companion object {
        /**
         * Five converted with toPx, applied to every side of every grid cell.
         */
        val padding = 5.toPx().toInt()
        /**
         * SelectUtil key for the chosen body, read to preselect an item when the adapter is built
         * and written on each tap.
         */
        var bodyKey = "body"
            private set
    }


    override fun initView(contentView: View, savedInstanceState: Bundle?) {
        // Wraps each queried skeleton dir into a selectable item whose id is its bodilyForm, which
        // the click handler casts back to String.
        fun FragmentBodyEditor.loadBodys(): List<SelectableItem<SkeletonDir>> {
            val path: String = QmojiPaths.pathAccessor.genderFolder
            val table: String = QmojiPaths.pathAccessor.previewDirName
            val list: List<SkeletonDir> = querySkeletonDir(path, table)
            return list.map { item -> create(item, item.bodilyForm) }
        }
        
        val bodyList = loadBodys()
        view!!.findViewById<RecyclerView>(AppResources.ViewIds.rvBody).apply {
            layoutManager = GridLayoutManager(this@FragmentBodyEditor.context, 3)
        }

        view!!.findViewById<RecyclerView>(AppResources.ViewIds.rvBody).adapter =
            SelectableAdapter(R.layout.layout_body_item,
                { view, position, item ->
                    view?.let { ViewFinder.findView(it, R.id.ivBodyItem) as ImageView }?.apply {
                        // Uses the same bodyList that is added to the adapter, so positions line
                        // up with items.
                        loadImageDiskCache(this, QmojiPaths.pathAccessor.bodyImagePath(bodyList[position].itemData.bodilyForm))
                    }
                },
                {  adapter, itemView, holder, data ->

                    QmSettings.tempEditBodilyForm = data.itemId as String
                    // Updates the settings before the listener call, so the host reads the new
                    // shape.
                    QmSettings.isBodySelected = true
                    adapter.selectItem(data.itemId)
                    SelectUtil.cacheMaterial(bodyKey,data.itemId)
                    selectListener?.onBodySelected(data.itemData, data.itemId as String)
                    val map = hashMapOf<String, String>()
                    map["gender"] = if (QmSettings.isBoyGender) "male" else "female"
                    map["bodilyform"] = data.itemId.toString()
                    // On the first tap both events are sent; after that only the regular event is
                    // sent.
                    if(QmSettings.isFirstUseEvent&&pendingFirstUseEvent){
                        pendingFirstUseEvent = false
                        ReportManager.getInstance().report("first_use_shape_edit_page_click_material", map, ShareTarget.UM, ShareTarget.TOUTIAO)
                    }
                    ReportManager.getInstance().report("shape_edit_page_click_material",map,ShareTarget.UM,ShareTarget.TOUTIAO)
                })

            .selectItem(SelectUtil.getMaterial(bodyKey))
            .addData(bodyList)


        view!!.findViewById<RecyclerView>(AppResources.ViewIds.rvBody).apply {
            // Every cell gets the same padding rectangle, whatever its position or the item count.
            invalidateItemDecorations()
            addItemDecoration(
                ItemOffsetDecoration(
                    block = { itemCount, position -> Rect(padding, padding, padding, padding) }))
        }


    }

    interface SelectBodyItemListener {
        fun onBodySelected(dir: SkeletonDir, name: String)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The host must implement SelectBodyItemListener, or this cast throws.
        selectListener = context as SelectBodyItemListener
    }
}
