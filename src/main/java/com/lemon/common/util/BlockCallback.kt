/*
 * Holds one success and one failure callback; setting either replaces the earlier one, and success
 * or fail with none set does nothing.
 */
package com.lemon.common.util

class BlockCallback<S, F> {
    var sucessListener: ((S) -> Unit)? = null
    var failureListener: ((F) -> Unit)? = null

    fun onSuccess(block: (S) -> Unit) {
        sucessListener = block
    }

    fun onFailure(block: (F) -> Unit) {
        failureListener = block
    }

    internal fun success(s: S) {
        sucessListener?.invoke(s)
    }

    internal fun fail(f: F) {
        failureListener?.invoke(f)
    }
}
