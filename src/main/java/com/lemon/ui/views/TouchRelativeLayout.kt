package com.lemon.ui.views

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

/**
 * The base of the floating share buttons: a layout that dims while pressed.
 */
open class TouchRelativeLayout(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : RelativeLayout(context, attrs, defStyleAttr) {

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        alpha = if (pressed) 0.6f else 1f
    }
}
