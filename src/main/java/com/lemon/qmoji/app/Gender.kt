/*
 * Integer gender codes; resolveBodyformPath treats only QmSettings.gender 0 as male.
 */
package com.lemon.qmoji.app

enum class Gender(val value: Int) {
    UNKNOWN(-1),
    MALE(0),
    FEMALE(1)
}
