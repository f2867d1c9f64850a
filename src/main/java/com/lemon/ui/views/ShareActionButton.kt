/*
 * Floating share button built on TouchRelativeLayout. It inflates a layout holding an icon and a
 * PointProgressView, and sets the icon from an XML attribute. startLoading and stopLoading drive
 * that indicator, which shows itself when its animation starts and hides when it is cancelled.
 */
package com.lemon.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import com.lemon.ui.R

/*
    分享悬浮按钮
*/

class ShareActionButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        TouchRelativeLayout(context, attrs, defStyleAttr) {

    private var shareIcon: ImageView? = null

    /**
     * Readable from outside, but assigned only from the inflated layout.
     */
    var loadingView: PointProgressView? = null
        private set

    fun startLoading() {
        loadingView?.startAnimation()
    }

    fun stopLoading() {
        loadingView?.stopAnimation()
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_share_button, this)
        val styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.ShareActionButton,
                defStyleAttr, 0)
        try {
            // The layout must contain shareIv and loadingView of these types; a null or different
            // view makes the cast throw during construction.
            shareIcon = findViewById(R.id.shareIv) as ImageView
            loadingView = findViewById(R.id.loadingView) as PointProgressView
            val icon = styledAttributes.getResourceId(R.styleable.ShareActionButton_action_icon, R.drawable.ic_feedback_n)
            shareIcon?.setImageResource(icon)

        } finally {
            styledAttributes.recycle()
        }
    }
}
