/*
 * Lets any non-null value be wrapped as WeakRef(this) by an extension call.
 */
package com.lemon.common.extension

import com.lemon.common.util.WeakRef

/**
 * 共通拡張関数
 *
 * ---------------------------------------------------------------------------------------------
 */
fun <T : Any> T.weakReference(): WeakRef<T> {
    return WeakRef(this)
}
