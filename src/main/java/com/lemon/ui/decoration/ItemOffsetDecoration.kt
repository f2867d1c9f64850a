package com.lemon.ui.decoration

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Applies the offsets returned by [block] to each item; with [skipFirst] the first item gets no offset.
 */
class ItemOffsetDecoration(
        private var skipFirst: Boolean = false,
        private val block: (position: Int, view: View?) -> Rect) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect,
                                view: View?,
                                parent: RecyclerView,
                                state: RecyclerView.State?) {
        val position = parent.getChildAdapterPosition(view)
        if (skipFirst && position == 0) {
            // The first row gets a zero rect, so block is never called for position 0.
            outRect.set(Rect(0, 0, 0, 0))
            return
        } else {
            // set copies the values, so block may return a shared Rect.
            outRect.set(block(position, view))
        }
    }
}
