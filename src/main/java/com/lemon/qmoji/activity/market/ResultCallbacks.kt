/*
 * Holds at most one success handler and one failure handler; registering again replaces the
 * earlier one, and a notify call before its handler is set does nothing.
 */
package com.lemon.qmoji.activity.market

class ResultCallbacks<S, F> {
    private var successBlock: ((S) -> Unit)? = null
    private var failureBlock: ((F) -> Unit)? = null
    fun onSuccess(block: (S) -> Unit) { successBlock = block }
    fun onFailure(block: (F) -> Unit) { failureBlock = block }
    fun notifySuccess(value: S) { successBlock?.invoke(value) }
    fun notifyFailure(error: F) { failureBlock?.invoke(error) }
}
