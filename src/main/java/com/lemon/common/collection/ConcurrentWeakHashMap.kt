/*
 * Synchronized WeakHashMap wrapper; entries drop once their key is otherwise unreachable.
 */
package com.lemon.common.collection

import java.util.WeakHashMap

/**
 * A thread-safe map whose keys are held weakly.
 */
class ConcurrentWeakHashMap<K, V> {
    private val map = WeakHashMap<K, V>()

    @Synchronized
    operator fun get(key: K): V? = map[key]

    @Synchronized
    operator fun set(key: K, value: V) {
        map[key] = value
    }

    /**
     * A stored null value counts as absent and is overwritten.
     */
    @Synchronized
    fun putIfAbsent(key: K, value: V): V? = map[key] ?: run { map[key] = value; null }
}
