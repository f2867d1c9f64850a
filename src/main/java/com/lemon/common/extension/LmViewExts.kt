/*
 * Builds a StateListDrawable from state and drawable pairs and sets it as the view background.
 */
package com.lemon.common.extension

import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.view.View

/**
 * View拡張関数
 *
 * --------------------------------------------------------------------------------------------------
 */

fun View.setStateListDrawable(vararg stateDrawables: Pair<Int?, Drawable>) {
    val stateListDrawable = StateListDrawable()
    for (i in stateDrawables.indices) {
        val (state, drawable) = stateDrawables[i]
        // A null state becomes an empty set that matches any state, and the first matching entry
        // is drawn, so a null pair placed first hides every later one.
        stateListDrawable.addState(if (state != null) intArrayOf(state) else intArrayOf(), drawable)
    }
    setBackgroundDrawable(stateListDrawable)
}
