/*
 * Activity extensions that forward full-screen and status-bar requests to SystemUtils and
 * StatusBarHelper, passing the Activity itself where a helper needs it.
 */
package com.lemon.common.extension

import android.app.Activity
import android.view.View
import com.lemon.common.util.StatusBarHelper
import com.lemon.common.util.SystemUtils

/**
 * Activity拡張関数
 *
 * ------------------------------------------------------------------------------------------------
 */

/**
 * 全画面をサポートするかどうかを判断する
 *
 * @return Boolean 全画面をサポートするの場合はtrue　サポートしないの場合はfalse
 */
fun Activity.isFullScreenSupported(): Boolean {
    return SystemUtils.isFullscreenSupported()
}

/**
 * 白色のモードのステータスバーをサポートするかどうかを判断する
 *
 * @return Boolean 白色のモードのステータスバーをサポートする場合はtrue サポートしない場合はfalse
 */
fun Activity.isLightModeStatusBarSupported(): Boolean {
    return SystemUtils.isLightStatusBarAvailable()
}

/**
 * フルスクリーンモードに切り替える
 */
fun Activity.enterFullScreenMode() {
    return SystemUtils.enterfullScreenMode(this)
}

/**
 * フルスクリーンモードを終了し、通常に戻す
 */
fun Activity.exitFullScreenMode() {
    return SystemUtils.exitFullScreenMode(this)
}

/**
 * ステータスバーを透明にする
 */
fun Activity.setStatusBarTransparent() {
    StatusBarHelper.translucent(this)
}

/**
 * ステータスバーをライトモードに設定する
 */
fun Activity.setStatusBarLightMode(dark: Boolean) {
    // true delegates to StatusBarHelper; false clears only the light-status-bar bit by AND with
    // its inverse, so flags 0x2400 become 0x0400 and the other visibility flags stay.
    if (dark) StatusBarHelper.setStatusBarLightMode(this)
    else window.decorView.run { systemUiVisibility = systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv() }
}

/**
 * ステータスバーの表示を設定する
 */
fun Activity.setStatusBarVisible(visible: Boolean) {
    StatusBarHelper.setStatusBarVisible(this, visible)
}
