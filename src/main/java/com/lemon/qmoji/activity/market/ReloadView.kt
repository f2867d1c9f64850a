/*
 * Network-error panel with a retry button. A tap on the button hides the error panel, shows the
 * progress bar and then runs the action given to setRetryAction. The owner ends that loading state
 * by calling showError() or hideAll().
 */
package com.lemon.qmoji.activity.market

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.lemon.qmoji.AppResources
import com.lemon.qmoji.R
import com.lemon.ui.util.hide
import com.lemon.ui.util.show

class ReloadView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    private var progressBar: ProgressBar? = null
    private var retryButton: Button? = null

    /**
     * Kept until replaced. Passing null leaves the button only switching to the loading state.
     */
    private var retryAction: (() -> Unit)? = null

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.neterror_reload_layout, this).apply {
                progressBar = findViewById(R.id.pbReloading)
                retryButton = findViewById(R.id.btnRefresh)

                // The loading state stays until showError() or hideAll() is called, also by an
                // action that fails at once. With no action set, the button still switches to
                // loading.
                retryButton?.setOnClickListener {
                    // Loading is shown before the action runs. That way an action that calls
                    // showError() at once ends in the error state and not in loading.
                    showLoading()
                    retryAction?.invoke()
                }
            }
    }

    fun setRetryAction(action: (() -> Unit)?) { retryAction = action }

    private fun showLoading() {
        // The error panel is looked up by AppResources.ViewIds.rlNetError on every call and is not
        // held in a field.
        hide(findViewById<RelativeLayout>(AppResources.ViewIds.rlNetError))
        progressBar?.let { show(it) }
    }

    fun showError() {
        show(findViewById<RelativeLayout>(AppResources.ViewIds.rlNetError))
        progressBar?.let { hide(it) }
    }

    fun hideAll() {
        hide(findViewById<RelativeLayout>(AppResources.ViewIds.rlNetError))
        progressBar?.let { hide(it) }
    }
}
