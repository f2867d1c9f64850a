/*
 * Fills one cell of the head-material grid: the item's stored path is shown as an image when that
 * file exists, and otherwise the btn_none drawable is shown.
 */
package com.lemon.qmoji.activity.editor

import android.view.View
import android.widget.ImageView
import com.viewkit.find.util.ViewFinder
import com.lemon.common.extension.exists
import com.lemon.qmoji.R
import com.lemon.ui.adapter.SelectableItem
import com.lemon.ui.util.loadImage

object HeadItemBinder {
    fun bindItem(itemView: View?, position: Int, data: SelectableItem<String>) {
        // A null itemView leaves ivHeadIcon null, so both image calls below are skipped.
        val ivHeadIcon = itemView?.let { ViewFinder.findView(it, R.id.ivHeadIcon) as ImageView? }
        val imagePath = data.itemData
        if (imagePath.exists())
            ivHeadIcon?.loadImage(imagePath)
        else
            ivHeadIcon?.setImageResource(R.drawable.btn_none)
    }
}
