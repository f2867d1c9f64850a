/*
 * Shows the colour choices for one head-editing group as a four-column grid of swatches and passes
 * a chosen colour list to the editor's renderer. Keys, colour lists, type and group id come from
 * the constructor or, after recreation, from the saved bundle. The current choice for each type
 * lives in SelectUtil and is mirrored in selectedId. Binding puts a check icon on the swatch
 * matching that choice, and a click moves the icon, caches the choice and calls setPalette. The
 * scroll offset taken in onStop is reapplied once data is loaded.
 */
package com.lemon.qmoji.activity.editor

import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import com.viewkit.find.util.find
import com.lemon.common.extension.toPx
import com.lemon.common.presenter.BaseFragment
import com.lemon.qmoji.AppResources
import com.lemon.qmoji.R
import com.lemon.ui.adapter.SelectableAdapter
import com.lemon.ui.adapter.SelectableItem
import com.lemon.ui.adapter.create
import com.lemon.ui.decoration.ItemOffsetDecoration
import com.lemon.ui.util.hide
import com.lemon.ui.util.show
import java.io.Serializable

class HeadGroupFragment() : BaseFragment() {

    /**
     * Holds the check icon currently shown, so a click can hide it before showing the new one and
     * only one stays visible.
     */
    var selectedView: ImageView? = null
    private var scrollOffset = 0
    private lateinit var adapter: SelectableAdapter<String>
    var type = "haircolor"
        private set
    private var groupId = -1
    private var keys: List<String> = ArrayList()
    private var colors: List<List<String>> = ArrayList()
    var selectedId: String = ""
    /**
     * Dereferences view with !!, so it may only be read between view creation and destruction.
     */
    private val rvHeads get() = view!!.findViewById<RecyclerView>(AppResources.ViewIds.rvHeads)

    /**
     * Sets the fields only on first creation; after recreation the no-argument constructor runs
     * and initView reloads them from the bundle.
     */
    constructor(groupId: Int, type: String, keys: List<String>, colors: List<List<String>>) : this() {
        this.groupId = groupId
        this.keys = keys
        this.type = type
        this.colors = colors
    }

    companion object {

        val GROUP_ID = "group_id"
        val TYPE_KEY = "type"
        val KEYS_KEY = "keys"
        val COLORS_KEY = "colors"
        val SELECT_ITEM_ID = "mSelectedItemId"

        /**
         * Computed once, when the companion is first used.
         */
        val defaultSpacing = 5.toPx().toInt()
        fun newInstance(groupId: Int, type: String, keys: List<String>, colors: List<List<String>>): HeadGroupFragment {
            return HeadGroupFragment(groupId, type, keys, colors)
        }

    }

    override fun getLayoutId(): Int =
        R.layout.fragment_head_group

    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.putSerializable(KEYS_KEY, keys as Serializable)
        outState?.putSerializable(COLORS_KEY, colors as Serializable)
        outState?.putString(SELECT_ITEM_ID, selectedId)
        outState?.putInt(GROUP_ID, groupId)
        outState?.putString(TYPE_KEY, type)
        super.onSaveInstanceState(outState)
    }

    override fun initView(contentView: View, savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            groupId = savedInstanceState.getInt(GROUP_ID)
            type = savedInstanceState.getString(TYPE_KEY)
            selectedId = savedInstanceState.getString(SELECT_ITEM_ID)
            keys = savedInstanceState.getSerializable(KEYS_KEY) as List<String>
            colors = savedInstanceState.getSerializable(COLORS_KEY) as List<List<String>>
        }

        // The selection stored per type in SelectUtil replaces any id restored from the bundle. A
        // type SelectUtil keeps nothing for gives the numeric 0, read as "0" (nothing chosen).
        selectedId = SelectUtil.getMaterial(type).toString()

        rvHeads.layoutManager = GridLayoutManager(context, 4)

        // One item per colour list, using that list's first string as its data and its index as
        // its position, so click positions index colors directly.
        var data = ArrayList<SelectableItem<String>>()
        data = colors.mapIndexedTo(data) { index, item ->
            create(item[0], index)
        }

        adapter = SelectableAdapter<String>(R.layout.layout_color_item, { holder, index, item ->
            val headIcon = holder?.let { it.find<ImageView>(R.id.ivHeadIcon) }
            // Drops the first two characters before adding "#", so a value like "ab123456" is
            // parsed as "#123456".
            headIcon?.setImageDrawable(ColorDrawable(Color.parseColor("#" + item.itemData.drop(2))))

            val selectedIcon = holder?.let { it.find<ImageView>(R.id.ivSelected) }
            // "0" means nothing is chosen, so the first colour of the first list is shown as
            // selected.
            val selected = (if (selectedId == "0") colors[0][0] else selectedId)
            if (item.itemData == selected) {
                selectedIcon?.show()
                selectedView = selectedIcon
            } else {
                selectedIcon?.hide()
            }
        }, { _, v, position, item ->
            selectedId = item.itemData
            SelectUtil.cacheMaterial(type, item.itemData)
            val selectedIcon = v.find<ImageView>(R.id.ivSelected)
            selectedView?.hide()
            selectedIcon?.show()
            selectedView = selectedIcon

            // This shadows the clicked item; it is the full colour list at that position, not just
            // its first string.
            val item = colors[position]
            // The host activity must be FigureEditActivity, or this cast throws.
            val editor = activity as FigureEditActivity
            val renderer = editor.qmojiRenderer
            renderer.setPalette(keys, item, type)
        })

        val stored = SelectUtil.getMaterial(type)
        // a stored value of 0 means nothing was chosen yet, so the first color is preselected
        val selected = if (stored == 0) colors[0] else stored

        // The offset is only ever set in onStop, so the scroll happens only when the view is
        // rebuilt after the fragment was stopped.
        adapter.selectItem(selected)
                .addData(data)
                .runAsync { if (scrollOffset != 0) rvHeads.scrollBy(0, scrollOffset) }

        rvHeads.adapter = adapter
        // Gives every cell the same inset on all four sides.
        rvHeads.addItemDecoration(ItemOffsetDecoration { i, view -> Rect(defaultSpacing, defaultSpacing, defaultSpacing, defaultSpacing) })
    }

    override fun onStop() {
        // Read here while the view still exists; it is kept only in the field and is not written
        // to the bundle.
        scrollOffset = rvHeads.computeVerticalScrollOffset()
        super.onStop()
    }

}
