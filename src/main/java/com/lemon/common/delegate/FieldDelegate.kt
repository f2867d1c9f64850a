/*
 * Lets a property act like an extra field attached to any host object. Values sit per delegate in
 * a ConcurrentWeakHashMap keyed by host, and a missing entry is filled from valueFactory on first
 * read.
 */
package com.lemon.common.delegate

import com.lemon.common.collection.ConcurrentWeakHashMap
import kotlin.reflect.KProperty
import kotlin.properties.ReadWriteProperty

// Sentinel stored in place of null so that a null value is still cached
val noneValue: Any = Any()

fun <T: Any, R: Any> field(valueFactory: (host: T) -> R?) = FieldDelegate(valueFactory)
class FieldDelegate<T: Any, R>(private val valueFactory: (host: T) -> R?): ReadWriteProperty<T, R?> {

    private fun getValue(thisRef: T) = valueFactory(thisRef) ?: noneValue
    private val fields = ConcurrentWeakHashMap<T, Any>()
    override operator fun setValue(thisRef: T, property: KProperty<*>, value: R?) {
        fields[thisRef] = value ?: noneValue
    }

    override operator fun getValue(thisRef: T, property: KProperty<*>): R? {
        var value = fields[thisRef]
        if(value == null){
            value = getValue(thisRef)
            fields.putIfAbsent(thisRef, value)
        }
        // noneValue marks a cached null, so a null from valueFactory is stored and not recomputed
        // on each read.
        return if(value == noneValue) null else value as R
    }
}
