/*
 * Event whose id is set to the PersonAvatarEvent message string at construction.
 */
package com.lemon.common.events

class PersonAvatarEvent : IEvent() {
    private val msgId: String = "PersonAvatarEvent"

    init {
        id = msgId
    }
}
