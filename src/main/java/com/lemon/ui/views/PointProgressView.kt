/*
 * Two-dot loading indicator inflated into itself. Each dot's background and the whole view's
 * background come from XML attributes, with drawable defaults. One AnimatorSet pulses the right
 * dot down and the left dot up together, forever, and its listener shows the view on start and
 * hides it on end or cancel. Callers only need startAnimation and stopAnimation to make the
 * indicator appear and disappear.
 */
package com.lemon.ui.views

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import com.viewkit.find.util.ViewFinder
import com.lemon.ui.R
import com.lemon.ui.util.hide
import com.lemon.ui.util.show

class PointProgressView @SuppressLint("ObjectAnimatorBinding") @JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    private var leftPoint: ImageView? = null

    private var rightPoint: ImageView? = null

    // Built in init, so after construction it is never null.
    private var animatorSet: AnimatorSet? = null

    fun startAnimation() {
        animatorSet?.start()
    }


    // cancel triggers the listener's onAnimationCancel, which hides the whole view.
    fun stopAnimation(){
        animatorSet?.cancel()
        leftPoint?.clearAnimation()
        rightPoint?.clearAnimation()
    }

    // Returns Boolean? because of the safe call; it is null only if animatorSet is null, which
    // init rules out.
    fun isAnimating() = animatorSet?.isRunning

    init {
        // Inflating with this as root attaches the layout and returns this, so view is the
        // PointProgressView itself and parentBg is set on it.
        val view = LayoutInflater.from(context).inflate(R.layout.loading_layout, this)
        leftPoint = ViewFinder.findView(this, R.id.ivLeftPoint) as ImageView
        rightPoint = ViewFinder.findView(this, R.id.ivRightPoint) as ImageView

        val styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.PointProgressView, defStyleAttr, 0)
        // 左右两个点的背景和整坐整体的背景
        try {
            val leftBg = styledAttributes.getResourceId(R.styleable.PointProgressView_ppv_left_circle_bg, R.drawable.left_circle)
            leftPoint?.setBackgroundResource(leftBg)
            val rightBg = styledAttributes.getResourceId(R.styleable.PointProgressView_ppv_right_circle_bg, R.drawable.right_circle)
            rightPoint?.setBackgroundResource(rightBg)
            val parentBg = styledAttributes.getResourceId(R.styleable.PointProgressView_ppv_bg, R.drawable.action_transparent)
            view.setBackgroundResource(parentBg)
        } finally {
            // TypedArray must be recycled after use; finally runs this even if a lookup throws.
            styledAttributes.recycle()
        }

        animatorSet = AnimatorSet()

        // The right dot scales from 1.0 to 0.7 and back, while the left goes from 1.0 to 1.4 and
        // back. INFINITE repeats mean the set never ends on its own, so it stops only through
        // cancel.
        val scaleXDownAnimator = ObjectAnimator.ofFloat(rightPoint, "scaleX", 1.0f, 0.7f)
        scaleXDownAnimator.repeatCount = ObjectAnimator.INFINITE
        scaleXDownAnimator.repeatMode = ObjectAnimator.REVERSE
        val scaleYDownAnimator = ObjectAnimator.ofFloat(rightPoint, "scaleY", 1.0f, 0.7f)
        scaleYDownAnimator.repeatCount = ObjectAnimator.INFINITE
        scaleYDownAnimator.repeatMode = ObjectAnimator.REVERSE

        val scaleXUpAnimator = ObjectAnimator.ofFloat(leftPoint, "scaleX", 1.0f, 1.4f)
        scaleXUpAnimator.repeatCount = ObjectAnimator.INFINITE
        scaleXUpAnimator.repeatMode = ObjectAnimator.REVERSE
        val scaleYUpAnimator = ObjectAnimator.ofFloat(leftPoint, "scaleY", 1.0f, 1.4f)
        scaleYUpAnimator.repeatCount = ObjectAnimator.INFINITE
        scaleYUpAnimator.repeatMode = ObjectAnimator.REVERSE

        animatorSet?.playTogether(scaleXDownAnimator, scaleYDownAnimator, scaleXUpAnimator, scaleYUpAnimator)
        // The set's duration overrides each child's, so every half-cycle takes 500 ms, and one
        // full pulse out and back takes 1000 ms.
        animatorSet?.duration = 500
        animatorSet?.addListener(object : android.animation.Animator.AnimatorListener{
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                // The implicit receiver here is the enclosing PointProgressView, so the whole
                // indicator goes GONE.
                hide()
            }

            override fun onAnimationCancel(animation: Animator?) {
                hide()
            }

            override fun onAnimationStart(animation: Animator?) {
                show()
            }
        })
    }
}
