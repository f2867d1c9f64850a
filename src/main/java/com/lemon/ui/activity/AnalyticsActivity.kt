/*
 * Abstract base activity that passes itself to a_2 in onResume and onPause, each time after the
 * superclass call has run.
 */
package com.lemon.ui.activity

import com.f.a.a.b.a_2
import com.lemon.common.presenter.BaseActivity

abstract class AnalyticsActivity : BaseActivity() {

    override fun onResume() {
        super.onResume()
        a_2.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        a_2.onPause(this)
    }
}
