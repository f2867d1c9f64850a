/*
 * Title bar that inflates a layout with a title text and back and confirm images, configured from
 * XML attributes. The title is set only when the attribute is non-empty. Back falls back to a
 * default selector, and confirm is hidden when no drawable is given. The public properties can
 * replace the stored view references. Later calls to setTitle and the two listener setters act on
 * whatever view is stored at that moment.
 */
package com.lemon.ui.views

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.viewkit.find.util.ViewFinder
import com.lemon.ui.R
import com.lemon.ui.util.hide

class TitleBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * Non-null without lateinit, so init must assign all three before any use.
     */
    private var titleText: TextView

    private var backButton: ImageView

    private var confirmButton: ImageView

    /**
     * The setter changes only the reference: the new TextView is not added to the layout, but
     * setTitle writes to it from then on.
     */
    var titleBarTitle: TextView
        get() = titleText
        set(value) {
            titleText = value
        }

    var titleBarBack: ImageView
        get() = backButton
        set(value) {
            backButton = value
        }

    var titleBarConfirm: ImageView
        get() = confirmButton
        set(value) {
            confirmButton = value
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.title_bar, this)
        val styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.TitleBar, defStyleAttr, 0)

        // 初始化设置组件
        titleText = ViewFinder.findView(this, R.id.titleBarTitle) as TextView
        backButton = ViewFinder.findView(this, R.id.titleBarBack) as ImageView
        confirmButton = ViewFinder.findView(this, R.id.titleBarConfirm) as ImageView

        try {
            // getString is null when the attribute is absent. Null or empty keeps the layout's own
            // text.
            val title = styledAttributes.getString(R.styleable.TitleBar_bar_title)
            if (!TextUtils.isEmpty(title))
                titleText.text = title
            val backSource = styledAttributes.getResourceId(R.styleable.TitleBar_bar_back, R.drawable.selector_title_back)
            backButton.setImageResource(backSource)

            // 0 means no confirm drawable was given, so the button is set GONE. Otherwise the
            // drawable is applied as its background, not its image.
            val confirmSource = styledAttributes.getResourceId(R.styleable.TitleBar_bar_confirm, 0)
            if (confirmSource == 0)
                confirmButton.hide()
            else
                confirmButton.setBackgroundResource(confirmSource)
        } finally {
            // Recycled in finally so the TypedArray is released even if a lookup throws.
            styledAttributes.recycle()
        }
    }

    /**
     * holder title back button
     */
    fun setNavigationOnClickListener(block: (v: View) -> Unit) =
            backButton.setOnClickListener(block)

    /**
     * holder title confirm button
     */
    fun setPositiveOnClickListener(block: (v: View) -> Unit) =
            confirmButton.setOnClickListener(block)

    /**
     * setting title bar title
     */
    fun setTitle(text: CharSequence) {
        // Writes to the currently stored title view, which may have been replaced through
        // titleBarTitle.
        titleText.text = text
    }
}
