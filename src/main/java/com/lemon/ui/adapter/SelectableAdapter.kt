/*
 * Extends BaseRecyclerAdapter with single selection over SelectableItem rows, keyed by itemId.
 * Binding tags each view with its item id and records a weak reference to it in viewsByItemId.
 * This lets selectItem flip isSelected on the views of the old and new ids without a rebind. When
 * selectionEnabled is true, onSelectionChanged runs for each recorded view on a selection change,
 * and also when the selected item is bound.
 */
package com.lemon.ui.adapter

import android.view.View
import com.lemon.ui.R
import java.lang.ref.WeakReference

/**
 * The click lambdas cast the adapter back to SelectableAdapter, which holds because this adapter
 * passes itself to them.
 */
class SelectableAdapter<T>(layoutResId: Int, viewBinder: (View?, Int, SelectableItem<T>) -> Unit, onItemClick: ((SelectableAdapter<T>, View, Int, SelectableItem<T>) -> Unit)? = null, onItemLongClick: ((SelectableAdapter<T>, View, Int, SelectableItem<T>) -> Unit)? = null, private val onSelectionChanged: ((SelectableAdapter<T>, View, Boolean) -> Unit)? = null, private val selectionEnabled: Boolean = false) : BaseRecyclerAdapter<SelectableItem<T>>(layoutResId, viewBinder, { adapter, view, position, item -> onItemClick?.invoke(adapter as SelectableAdapter<T>, view, position, item) }, { adapter, view, position, item -> onItemLongClick?.invoke(adapter as SelectableAdapter<T>, view, position, item) }) {

    private companion object {
        // View tag key holding the id of the item a view is currently bound to
        val ID: Int = R.id.adapter_seletable_item_id
    }

    // Id of the single selected item; it stays null until selectItem first changes it.
    private var selectedItemId: Any? = null

    // Views last bound under each id, held weakly so that recycled views can be freed.
    private val viewsByItemId = mutableMapOf<Any, MutableList<WeakReference<View>>>()

    // Selecting the current id again does nothing; otherwise the change is queued through
    // runAsync, so it runs after any pending data updates.
    fun selectItem(itemId: Any): SelectableAdapter<T> {
        if (itemId != selectedItemId) {
            runAsync {
                // The old id's views are cleared before the new id is stored and its views are
                // set.
                updateSelectionViews(selectedItemId, false)
                selectedItemId = itemId
                updateSelectionViews(selectedItemId, true)
            }
        }
        return this
    }

    override fun bindItem(holder: ViewHolder?, position: Int) {
        super.bindItem(holder, position)
        if (!isHeaderPosition(position)) {
            val bindPosition = getBindPosition(holder)
            val item = items[bindPosition]
            // This is set on every bind, so a recycled view does not keep another row's selection
            // state.
            holder?.itemView?.isSelected = item.itemId == selectedItemId
            // tag is the id this view held before it was rebound; for example, a view reused from
            // id A to B is removed under A and added under B.
            val tag: Any? = holder?.itemView?.getTag(ID)
            holder?.itemView?.setTag(ID, item.itemId)
            // Makes sure a list exists for this id.
            viewsByItemId.put(item.itemId, viewsByItemId[item.itemId] ?: mutableListOf())
            if (tag != null && tag != item.itemId) {
                viewsByItemId[tag]?.removeAll { it.get() == holder?.itemView }
            }
            // A view rebound to the same id is not added twice.
            if (tag != item.itemId) {
                viewsByItemId[item.itemId]?.add(WeakReference(holder?.itemView))
            }
            if (selectionEnabled) {
                if (item.itemId == selectedItemId) {
                    notifySelectionChanged(item.itemId, true)
                }
            }
        }
    }

    private fun updateSelectionViews(itemId: Any?, selected: Boolean) {
        if (itemId != null) {
            viewsByItemId[itemId]?.forEach {
                val view = it.get()
                // Views that were rebound to another id since they were recorded are skipped.
                if (view?.getTag(ID) == itemId) {
                    it.get()?.isSelected = selected
                }
            }
            notifySelectionChanged(itemId, selected)
        }
    }

    // Calls onSelectionChanged once for each live view recorded under the id, and only while
    // selectionEnabled is true.
    private fun notifySelectionChanged(itemId: Any?, selected: Boolean) {
        if (selectionEnabled && itemId != null) {
            viewsByItemId[itemId]?.forEach {
                val view = it.get()
                if (view != null) {
                    onSelectionChanged?.invoke(this, view, selected)
                }
            }
        }
    }
}
