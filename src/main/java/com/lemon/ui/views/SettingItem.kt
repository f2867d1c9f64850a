/*
 * Row for settings screens that inflates a fixed layout and fills its icon and title from XML
 * attributes. When an attribute is missing, a default drawable and string are used. The attribute
 * array is read after the views are found and is recycled even if a lookup fails.
 */
package com.lemon.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.viewkit.find.util.ViewFinder
import com.lemon.ui.R

/*
    设置页面统一更改样式 项
*/

class SettingItem @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, def: Int = 0) :
        RelativeLayout(context, attributeSet, def) {

    private var titleView: TextView? = null

    private var iconView: ImageView? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_setting_item, this)
        val styledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.SettingItem, def, 0)

        titleView = ViewFinder.findView(this, R.id.textViewTitle) as TextView
        iconView = ViewFinder.findView(this, R.id.imageViewIcon) as ImageView

        //获取自定义属性数组，第二个参数是指该样式的styleable数组。
        try {
            // If the icon attribute is absent, ic_feedback_n is shown.
            iconView?.setImageResource(styledAttributes.getResourceId(R.styleable.SettingItem_icon, R.drawable.ic_feedback_n))
            // getResourceId returns the default when the attribute is not a resource reference, so
            // a literal string in XML shows app_name.
            titleView?.setText(styledAttributes.getResourceId(R.styleable.SettingItem_setting_title, R.string.app_name))
        } finally {
            styledAttributes.recycle()
        }
    }
}
