/*
 * Holds one optional success callback and one optional denied-permissions callback. onSuccess and
 * onFail replace them, and success and fail invoke them, doing nothing while they are unset.
 */
package com.lemon.common.util

class PermissionListener {

    var successBlock: (() -> Unit)? = null
    var failBlock: ((deniedPermissions: MutableList<String>) -> Unit)? = null

    fun success() {
        this.successBlock?.invoke()
    }

    fun fail(permissions: MutableList<String>) {
        this.failBlock?.invoke(permissions)
    }

    fun onSuccess(block: () -> Unit) {
        this.successBlock = block
    }

    fun onFail(block: (deniedPermissions: MutableList<String>) -> Unit) {
        this.failBlock = block
    }
}
