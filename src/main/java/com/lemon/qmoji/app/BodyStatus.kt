package com.lemon.qmoji.app

import com.lemon.qmoji.data.QmSettings

/**
 * The stored figure's state as reports name it.
 */
object BodyStatus {
    fun currentGender(): String = if (QmSettings.isBoyGender) "male" else "female"
}
