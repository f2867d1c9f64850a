/*
 * Base type for the reporting channels; each subclass sends an event id, its parameters and a du
 * value.
 */
package com.lemon.qmoji.analytics.report

abstract class ReportChannel {
    companion object {
        var firstDu = 10
        var secondDu = firstDu + 1
    }

    private var instanceDu = secondDu

    abstract fun report(eventId: String, paramsMap: Map<String, String>, du: Int)
}
