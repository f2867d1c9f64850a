/*
 * Tags update kinds with the string codes "0", "1" and "2".
 */
package com.lemon.qmoji.app

enum class UpdateType(val value: String) {
    NEW("0"),
    UPGRADE("1"),
    NORMAL("2")
}
