/*
 * Three sync states, declared in order from not started to finished.
 */
package com.lemon.qmoji.data.source

enum class SyncStatus {
    NOT_UPDATE,
    UPDATING,
    UPDATE_DONE
}
