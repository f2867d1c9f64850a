/*
 * RecyclerView that swaps its own visibility with a separate empty view, based on the adapter's
 * item count. setAdapter moves a shared data observer from the old adapter to the new one and
 * refreshes at once. After that, reset, insert and remove notifications re-run the same check.
 */
package com.lemon.ui.views

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.util.Log
import android.view.View

class EmptyRecyclerView : RecyclerView {

    companion object {
        private var TAG = "EmptyRecyclerView"
    }

    private var emptyView: View? = null

    private var currentAdapter: Adapter<*>? = null

    /**
     * Only full changes, insertions and removals trigger a refresh, so other notifications leave
     * the visibility as it was.
     */
    private val dataObserver = object : AdapterDataObserver() {
        override fun onChanged() {
            updateEmptyView()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            Log.i(TAG, "onItemRangeInserted" + itemCount)
            updateEmptyView()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            updateEmptyView()
        }
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Both views are needed; with either missing nothing changes. With itemCount 0 the empty view
     * becomes VISIBLE and the list GONE; with 3 items it is the reverse.
     */
    private fun updateEmptyView() {
        if (emptyView == null || adapter == null) return
        val empty = adapter!!.itemCount == 0
        emptyView!!.visibility = if (empty) View.VISIBLE else View.GONE
        visibility = if (empty) View.GONE else View.VISIBLE
    }

    override fun setAdapter(newAdapter: Adapter<*>?) {
        // detach the observer from the previous adapter before switching
        adapter?.unregisterAdapterDataObserver(dataObserver)
        super.setAdapter(newAdapter)
        currentAdapter = newAdapter

        newAdapter?.registerAdapterDataObserver(dataObserver)
        // Refreshing here applies the right state for the new adapter before any notification
        // arrives.
        updateEmptyView()
    }

    /**
     * This only stores the view and does not refresh. If it is set after setAdapter, visibility is
     * first applied on the next data notification.
     */
    fun setEmptyView(emptyView: View) {
        this.emptyView = emptyView
    }
}
