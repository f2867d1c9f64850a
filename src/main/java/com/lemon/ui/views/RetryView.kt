/*
 * LinearLayout that inflates the retry layout into itself and holds a retry counter starting at
 * zero. Callers set it through mRetryCounts and read it back through the getter.
 */
package com.lemon.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.lemon.ui.R

class RetryView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {

    var mRetryCounts: Int = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.retry_layout, this)
    }

    fun getRetryCount() = mRetryCounts
}
