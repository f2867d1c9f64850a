package com.lemon.common.events

/**
 * An event posted on the event bus; each kind sets its own id.
 */
abstract class IEvent {
    var id: String = ""
}
