/*
 * Event reporting a share outcome; result holds one of the companion codes and stays 0 until set.
 */
package com.lemon.common.events

class ShareResultEvent: IEvent() {

    companion object {
        val RESULT_SUCCESS = 1
        val RESULT_CANCEL = 2
        val RESULT_FAILED = 3
    }

    var result: Int = 0
    private val msgId: String = "ShareResultEvent"

    init {
        id = msgId
    }
}
