/*
 * Plays a sequence of drawable resources as a frame animation on an ImageView. Construction wraps
 * the ids in frame entries, keeps a soft reference to the view and builds a linear animator over
 * indices 0 to 29 across 1800 ms, which start and stop then drive. Whenever the animated index
 * changes, a decode of that frame is queued on the shared executor. The decode writes the volatile
 * bitmap field, and the listener shows whatever bitmap was last stored, so the image can trail the
 * current index. release recycles that bitmap and empties the frame list.
 */
package com.lemon.qmoji.activity.splash.animation

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import com.tencent.mars.xlog.Log
import java.lang.ref.SoftReference

class FrameAnimPlayer(imageView: ImageView, resIds: IntArray) {
    private val TAG = "FrameAnimPlayer"
    private val frames = ArrayList<FrameItem>()
    private var imageRef: SoftReference<ImageView>? = null
    @Volatile private var decodeOptions: BitmapFactory.Options? = null
    @Volatile private var bitmap: Bitmap? = null
    private var animator: ValueAnimator? = null

    init {
        loadFrames(resIds)
        imageRef = SoftReference(imageView)
        decodeOptions= BitmapFactory.Options()
        // frames 0..29 over 1800 ms
        setupAnimator(imageRef?.get()!!,0,29,1800)
    }

    private fun setupAnimator(imageView: ImageView,startFrame:Int,endFrame:Int,duration:Int){
        imageView.setImageBitmap(null)
        animator= ObjectAnimator.ofFloat(imageView,"frameLoader",startFrame.toFloat(),endFrame.toFloat())
        animator?.duration=duration.toLong()
        animator?.interpolator= LinearInterpolator()
        // The tag holds the last index handled. Seeding it one below startFrame means the first
        // update at startFrame queues its decode.
        imageView.tag=startFrame-1
        animator?.addUpdateListener {
            // Truncation maps the animated float to an index, e.g. 14.7 becomes 14, so each index
            // holds for about 62 ms and 29 is reached only at the very end.
            val frameIndex=(it.animatedValue as Float).toInt()
            val lastFile=imageView.tag as Int
            if (frameIndex!=lastFile){
                imageView.tag=frameIndex
                // Indices past the last resource id queue nothing, so with fewer than 30 ids the
                // last decoded frame stays on screen.
                if (frameIndex in 0 until frames.size){
                    FrameTaskExecutor.execute(FrameLoadTask(frames[frameIndex].resourceId))
                }
                // Read once into a local so the null and recycled checks and the set all use the
                // same bitmap even if a decode replaces the field meanwhile.
                val finalBitmap=this.bitmap
                if (finalBitmap!=null && !finalBitmap.isRecycled){
                    imageView.setImageBitmap(finalBitmap)
                }
            }
        }
    }

    fun loadFrames(resIds: IntArray) {
        this.frames.clear()
        for (resId in resIds) {
            this.frames.add(FrameItem(resId))
        }
    }

    fun start() {
        animator?.start()
    }

    fun stop() {
        animator?.end()
    }

    fun release() {
        Log.e(TAG,"FrameAnimPlayer->release")
        // Only a bitmap that is not yet recycled is recycled, and the field is then cleared so the
        // update listener's null check skips it.
        bitmap?.let {
            if(!it.isRecycled) {
                it.recycle()
                bitmap = null
            }
        }
        frames.clear()
    }

    inner class FrameLoadTask(private var resId: Int): Runnable {
        override fun run() {
            // Ids of 0 or below decode nothing, so the previously stored bitmap remains the one
            // shown.
            if (resId > 0) {
                try {
                    val mContext = imageRef?.get()
                    if (decodeOptions==null){
                        bitmap = BitmapFactory.decodeResource(mContext?.context?.resources, resId)
                    }else {
                        bitmap = BitmapFactory.decodeResource(
                            mContext?.context?.resources,
                            resId,
                            decodeOptions
                        )
                    }
                }catch (e:Exception){
                }

            }
        }
    }

    private class FrameItem(val resourceId: Int, val duration: Int = 0)
}
