/*
 * Three body shapes whose string values resolveBodyformPath compares against its argument.
 */
package com.lemon.qmoji.app

enum class BodyShape(val value: String) {
    FAT("fat"),
    NORMAL("normal"),
    STRONG("strong")
}
