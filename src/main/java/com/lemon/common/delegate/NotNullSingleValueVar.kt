/*
 * Holds one value that may be set once and read only after that. Both kinds of misuse throw
 * IllegalStateException naming the property.
 */
package com.lemon.common.delegate

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class NotNullSingleValueVar<T> : ReadWriteProperty<Any?, T> {

    private var value: T? = null
    override operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        // A second set throws even when the new value equals the first.
        if (this.value != null) {
            throw IllegalStateException("${property.name} is already initialized!")
        }
        this.value = value
    }

    override operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return this.value ?: throw IllegalStateException("${property.name} is not initialized!")
    }
}
