/*
 * Factory for a delegate that accepts one assignment and throws if read before it.
 */
package com.lemon.common.delegate

import kotlin.properties.ReadWriteProperty

class LmDelegates {

    companion object {

        fun <T> notNullSingleValue(): ReadWriteProperty<Any, T> = NotNullSingleValueVar()
    }
}
