package com.lemon.qmoji.activity.doggy

import android.view.View

// Re-applies the immersive flags whenever the status bar becomes visible again.
internal class SystemUiListener(
        private val decorView: View,
        private val flags: Int
) : View.OnSystemUiVisibilityChangeListener {
    override fun onSystemUiVisibilityChange(visibility: Int) {
        // A cleared FULLSCREEN bit means the bars came back, so the full flag set is reapplied.
        if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            decorView.systemUiVisibility = flags
        }
    }
}
