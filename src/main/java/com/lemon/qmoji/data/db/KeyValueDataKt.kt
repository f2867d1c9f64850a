/*
 * Lets a property declared by mapDBValue(key, default) persist under key.
 */
@file:JvmName("KeyValueDataKt")

package com.lemon.qmoji.data.db

/**
 * 描述：KeyValueData 相关
 */

fun <T> mapDBValue(key : String, default: T): KeyValueDataDelegate<T> {
    return KeyValueDataDelegate(key, default)
}
