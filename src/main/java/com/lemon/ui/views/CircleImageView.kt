/*
 * Clips drawing to a circle centered in the view, with its diameter set by the shorter side.
 */
package com.lemon.ui.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet

/**
 * An image view that shows its image inside a circle.
 */
class CircleImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        AppCompatImageView(context, attrs, defStyleAttr) {

    private val circle = Path()

    override fun onDraw(canvas: Canvas) {
        // Rebuilt on each draw, so the circle follows size changes; for example, 200×120 gives
        // radius 60 at (100, 60).
        circle.reset()
        circle.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(circle)
        super.onDraw(canvas)
        canvas.restore()
    }
}
