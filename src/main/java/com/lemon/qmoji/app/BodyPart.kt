/*
 * Names eight body parts, each paired with a lowercase string value.
 */
package com.lemon.qmoji.app

enum class BodyPart(val value: String) {
    BODY("body"),
    ARM("arm"),
    FOREARM("forearm"),
    HAND("hand"),
    HIP("hip"),
    THIGH("thigh"),
    LEG("leg"),
    FOOT("foot")
}
