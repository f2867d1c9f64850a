/*
 * Draws a centred background bitmap and a horizontal scan bitmap that sweeps up and down. Below
 * the scan line, a foreground bitmap is revealed by clipping. onSizeChanged centres the
 * destination rect, startLoading starts the animator that moves positionY, and each update
 * invalidates the view so onDraw repaints at the new line. stopLoading is valid only after
 * startLoading has created the animator.
 */
package com.lemon.qmoji.activity.editor

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import com.lemon.qmoji.R

class EditorLoadingView : View {
    /**
     * Paints; colorPaint draws both the scan bitmap and the foreground.
     */
    var mBgBitmapPaint: Paint
    var mFgBitmapPaint: Paint
    var colorPaint: Paint
    lateinit var valueAnimator: ValueAnimator

    /**
     * Bitmaps are decoded from resources in init. startLoading may later replace mFgBitmap.
     */
    var mBgBitmap: Bitmap
    var mFgBitmap: Bitmap
    var mScanBitmap: Bitmap
    var positionY = 0f
    /**
     * Source rect covers the whole background bitmap and is reused for the foreground too, so the
     * foreground is scaled to the background's size.
     */
    var mSrcRect: Rect
    var mDestRect: Rect
    var mIsLoading = false

    var mWidth = 0f
    var mHeight = 0f

    /**
     * Runs after the super constructor, so context is available for decoding.
     */
    init {
        mBgBitmapPaint = Paint()
        mFgBitmapPaint = Paint()
        mFgBitmapPaint.color = Color.TRANSPARENT

        colorPaint = Paint()
        colorPaint.color = 0xF2FFF264.toInt()

        mBgBitmap = BitmapFactory.decodeResource(context?.resources, R.drawable.ic_create_bg)
        positionY = mBgBitmap.height.toFloat()
        mFgBitmap = BitmapFactory.decodeResource(context?.resources, R.drawable.ic_create_loading_boy)
        mScanBitmap = BitmapFactory.decodeResource(context?.resources, R.drawable.ic_loading_scan)
        mSrcRect = Rect(0, 0, mBgBitmap.width, mBgBitmap.height)
        mDestRect = Rect(0, 0, mBgBitmap.width, mBgBitmap.height)
    }

    constructor(context: Context?) : this(context, null)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        mWidth = w.toFloat()
        mHeight = h.toFloat()
        // Centres the background bitmap. Example: a 1080x1920 view with a 400x400 bitmap gives
        // left 340, top 760, right 740, bottom 1160.
        mDestRect = Rect(((mWidth - mBgBitmap.width) / 2).toInt(),
                ((mHeight - mBgBitmap.height) / 2).toInt(),
                (mWidth + mBgBitmap.width).toInt() / 2,
                (mHeight + mBgBitmap.height).toInt() / 2)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawBitmap(mBgBitmap, mSrcRect, mDestRect, mBgBitmapPaint)
        canvas.drawBitmap(mScanBitmap, 0f, positionY, colorPaint)
        canvas.save()
        // The clip spans from the scan line down to the bottom of the rect, so only the foreground
        // below the line shows.
        canvas.clipRect(mDestRect.left, positionY.toInt(), mDestRect.right, mDestRect.bottom)
        canvas.drawBitmap(mFgBitmap, mSrcRect, mDestRect, colorPaint)
        canvas.restore()
    }

    fun startLoading(resourceId: Int) {
        mFgBitmap = BitmapFactory.decodeResource(context?.resources, resourceId)
        positionY = mFgBitmap.height.toFloat()
        // Animates from 1 to 0 over 1000 ms and reverses forever, moving the line from the bottom
        // of the rect to its top and back. Example: top 760, height 400, value 0.5 gives positionY
        // 960.
        valueAnimator = ValueAnimator.ofFloat(1f, 0f)
        valueAnimator.duration = 1000
        valueAnimator.repeatMode = ValueAnimator.REVERSE
        valueAnimator.repeatCount = ValueAnimator.INFINITE
        valueAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animator: ValueAnimator) {
                positionY = mDestRect.top + mFgBitmap.height * (valueAnimator.animatedValue as Float)
                postInvalidate()
            }
        })
        valueAnimator.start()
        mIsLoading = true
    }

    /**
     * Throws if startLoading was never called, because valueAnimator is lateinit.
     */
    fun stopLoading() {
        valueAnimator.end()
        clearAnimation()
        mIsLoading = false
    }
}
