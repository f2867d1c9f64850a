/*
 * Debounces clicks with one timestamp shared by all callers.
 */
package com.lemon.common.util

object QuickClickUtil {
    private var mLastClickTime: Long = 0

    private val DEFAUT_DURATION: Long = 800 //默认有效点击间隔

    /**
     * 传入的是有效点击间隔
     */
    fun checkQuickClick(duration: Long = DEFAUT_DURATION): Boolean {
        val currentTime = System.currentTimeMillis()
        // Example: last click at 1000, now 1500, duration 800; 500 is not over 800, so the call
        // returns true and the stored time stays.
        if (currentTime - mLastClickTime > duration) {
            mLastClickTime = currentTime
            return false
        }
        // If the clock went backwards, resetting to zero makes the next call count as a valid
        // click.
        if (currentTime - mLastClickTime < 0) {
            mLastClickTime = 0
        }

        return true
    }
}
