/*
 * Event tagged with the SkinChangeEvent id, which init copies from msgId.
 */
package com.lemon.common.events

class SkinChangeEvent : IEvent() {
    private val msgId = "SkinChangeEvent"

    init {
        id = msgId
    }
}
