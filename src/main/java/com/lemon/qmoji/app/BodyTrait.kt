/*
 * Body traits; CHUBBINESS and HOT are matched in resolveBodyformPath, and NORMAL shares "normal"
 * with BodyShape.
 */
package com.lemon.qmoji.app

enum class BodyTrait(val value: String) {
    CHUBBINESS("chubbiness"),
    HOT("hot"),
    NORMAL("normal")
}
