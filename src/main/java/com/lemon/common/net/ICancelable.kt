/*
 * Contract for anything that can stop its ongoing work through cancel.
 */
package com.lemon.common.net

interface ICancelable {
    fun cancel()
}
