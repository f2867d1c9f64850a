/*
 * Grid span lookup that makes the SelectableAdapter header fill the full grid width while every
 * other row takes one span.
 */
package com.lemon.ui.adapter

import android.support.v7.widget.GridLayoutManager

class GridSpanSizeLookup<T>(private val adapter: SelectableAdapter<T>, private val layoutManager: GridLayoutManager) : GridLayoutManager.SpanSizeLookup() {

    // The header spans the whole row
    override fun getSpanSize(position: Int): Int = if (adapter.isHeaderPosition(position)) layoutManager.spanCount else 1
}
