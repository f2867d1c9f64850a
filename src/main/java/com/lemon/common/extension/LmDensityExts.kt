/*
 * Converts numbers between dp and px via SystemUtils, passing the value as a Float.
 */
package com.lemon.common.extension

import com.lemon.common.util.SystemUtils

/**
 *  pxとdpの変換
 */
fun <T : Number> T.toPx(): T {
    return SystemUtils.dip2px(this.toFloat()) as T
}

fun <T : Number> T.toDp(): T {
    return SystemUtils.px2dip(this.toFloat()) as T
}
