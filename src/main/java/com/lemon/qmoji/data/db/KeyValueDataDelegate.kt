/*
 * Backs a Kotlin property with a KeyValueData row: writes store the value as text, and reads parse
 * it back by the default's type.
 */
package com.lemon.qmoji.data.db

import com.helper.realm.RealmHelper
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * 描述：KeyValueData Delegate
 */
class KeyValueDataDelegate<T>(val key : String, val default : T) : ReadWriteProperty<Any?, T> {

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        RealmHelper.save(KeyValueData(key, value.toString()))
    }

    /**
     * A missing row or null/empty text yields default; otherwise the text is parsed by default's
     * runtime type, so a null default or a type such as Double throws, and unparsable numbers
     * throw NumberFormatException.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        val realmObject = RealmHelper.queryFirst(KeyValueData()) { keyValueData ->
            keyValueData.equalTo("key", key)
        } as KeyValueData?
        var value : T = default
        if (realmObject != null) {
            val realValue = realmObject.value
            if (!realValue.isNullOrEmpty()) {
                value = when (default) {
                    is Long -> {
                        realValue.toLong()
                    }
                    is Int -> {
                        realValue.toInt()
                    }
                    is Float -> {
                        realValue.toFloat()
                    }
                    is Boolean -> {
                        // Any text other than true, ignoring case, reads as false.
                        realValue.toBoolean()
                    }
                    is String -> {
                        realValue
                    }
                    else -> {
                        throw IllegalArgumentException("illegal argument type!!");
                    }
                } as T
            }
        }
        return value
    }
}
