package com.lemon.ui.b

import android.support.v7.widget.GridLayoutManager

/**
 * Only position 0 with a header set is a header; every other position takes one span.
 */
class GridSpanSizeLookup<T>(private val adapter: SelectableAdapter<T>, private val layoutManager: GridLayoutManager) : GridLayoutManager.c_2() {

    // The header spans the whole row
    override fun bU(position: Int): Int = if (adapter.isHeaderPosition(position)) layoutManager.hT() else 1
}
