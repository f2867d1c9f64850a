/*
 * Image view that shows press feedback by lowering its alpha.
 */
package com.lemon.ui.views

import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet

/**
 * An image button that dims while pressed.
 */
class TouchImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        AppCompatImageView(context, attrs, defStyleAttr) {

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
        // Overwrites any alpha set elsewhere: release restores 1, not the prior value.
        alpha = if (pressed) 0.6f else 1f
    }
}
