/*
 * Runs a block and catches any Exception: catchBlock sends the result or the exception to an
 * optional BlockCallback built by the configure lambda, while silentError passes errors to onError
 * and always runs onFinally.
 */
package com.lemon.common.util

fun <T: Any> catchBlock(block: () -> T, configure: (BlockCallback<T, Exception>.() -> Unit)? = null) {
    var callback: BlockCallback<T, Exception>? = null
    if (configure != null) {
        callback = BlockCallback()
        callback.configure()
    }
    try {
        val result = block()
        callback?.success(result)
    } catch (e: Exception) {
        callback?.fail(e)
    }
}

fun silentError(onError: ((Throwable) -> Unit)? = null, onFinally: (() -> Unit)? = null, block: () -> Unit) {
    try {
        try {
            block()
        } catch (e: Exception) {
            onError?.invoke(e)
        }
    } finally {
        onFinally?.invoke()
    }
}
