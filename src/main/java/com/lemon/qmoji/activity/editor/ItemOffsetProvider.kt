/*
 * Supplies the spacing for the head-material grid: every item, whatever its position, gets the
 * same itemOffsetPx inset on all four sides.
 */
package com.lemon.qmoji.activity.editor

import android.graphics.Rect
import android.view.View

object ItemOffsetProvider {
    fun getItemRect(position: Int, itemView: View?): Rect {
        val itemRect = Rect(
            HeadMaterialGroupFragment.itemOffsetPx,
            HeadMaterialGroupFragment.itemOffsetPx,
            HeadMaterialGroupFragment.itemOffsetPx,
            HeadMaterialGroupFragment.itemOffsetPx
        )
        return itemRect
    }
}
