/*
 * ViewPager whose paging can be turned off through slidable. When slidable is false, both touch
 * hooks return false: the pager neither intercepts nor consumes touches, and so does not page.
 * When true, they defer to ViewPager. Any exception thrown by ViewPager's handling is swallowed
 * and reported as not handled.
 */
package com.lemon.ui.views

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/*
    自定义ViewPager 实现是否可滑动
*/

class LmViewPager : ViewPager {

    var slidable = true

    constructor(c: Context?, attrs: AttributeSet?) : super(c, attrs)

    constructor(c: Context?) : this(c, null)

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        return try {
            if (!slidable) {
                // slidable is false on this branch, so this returns false.
                slidable
            } else {
                super.onInterceptTouchEvent(event)
            }
        } catch (e: Exception) {
            false
        }
    }

    override fun onTouchEvent(touchEvent: MotionEvent): Boolean {
        return try {
            if (!slidable) {
                slidable
            } else {
                super.onTouchEvent(touchEvent)
            }
        } catch (e: Exception) {
            false
        }
    }
}
