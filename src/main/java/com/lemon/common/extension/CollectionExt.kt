/*
 * Extension helpers that prepend an element to arrays or lists, turn null lists into empty ones,
 * and move entries between Kotlin sequences and Android sparse arrays. The toSparseArray functions
 * fill a caller-supplied array and return that same array, while valueIterator and asSequence read
 * key-value pairs back out by index.
 */
package com.lemon.common.extension

import android.util.LongSparseArray
import android.util.SparseArray
import android.util.SparseBooleanArray

/**
 * plus
 */
public inline operator fun <reified T> T.plus(array: Array<out T>): Array<T> {
    // Builds a fresh array with the receiver first, so 0 + arrayOf(1, 2) gives [0, 1, 2]; reified
    // T is needed to create the typed array.
    val result = ArrayList<T>()
    result.add(this)
    result.addAll(array)
    return result.toTypedArray()
}

public inline operator fun <T> T.plus(array: Collection<T>): Collection<T> {
    val result = ArrayList<T>()
    result.add(this)
    result.addAll(array)
    return result
}

public inline operator fun <T> T.plus(array: List<T>): List<T> {
    val result = ArrayList<T>()
    result.add(this)
    result.addAll(array)
    return result
}

/**
 * nullならemptyListを返す
 */
public inline fun <T> List<T>?.nullAsEmptyList(): List<T> {
    return this ?: emptyList()
}

/**
 * nullの場合は空の可変リスト、それ以外は可変リストのコピーを返す
 */
public inline fun <T> List<T>?.nullAsEmptyMutableList(): MutableList<T> {
    // Returns a new list in both branches, so callers can modify it without touching the receiver.
    return this?.toMutableList() ?: arrayListOf()
}

public inline fun <T> Sequence<T>.toSparseArray(
    destination: SparseBooleanArray,
    transform: (T) -> Pair<Int, Boolean>
): SparseBooleanArray {
    // put replaces an existing key, so a later pair with the same key wins, and entries already in
    // destination stay.
    for (element in this) transform(element).let { destination.put(it.first, it.second) }
    return destination
}

public inline fun <T, V> Sequence<T>.toSparseArray(
    destination: LongSparseArray<V>,
    transform: (T) -> Pair<Long, V>
): LongSparseArray<V> {
    for (element in this) transform(element).let { destination.put(it.first, it.second) }
    return destination
}

public inline fun <T, V> Sequence<T>.toSparseArray(
    destination: SparseArray<V>,
    transform: (T) -> Pair<Int, V>
): SparseArray<V> {
    for (element in this) transform(element).let { destination.put(it.first, it.second) }
    return destination
}

public inline fun <V> SparseArray<V>.valueIterator(): Iterable<Pair<Int, V>> {
    val length = size()
    var index = 0
    val iterator = object : Iterator<Pair<Int, V>> {
        override fun hasNext(): Boolean = index < length
        // Arguments are evaluated left to right, so keyAt reads index before valueAt increments
        // it.
        override fun next(): Pair<Int, V> = Pair(keyAt(index), valueAt(index++))
    }
    return object : Iterable<Pair<Int, V>> {
        /**
         * Returns the same iterator on every call, so the pairs come out only on the first pass,
         * and length is fixed when valueIterator runs.
         */
        override fun iterator(): Iterator<Pair<Int, V>> = iterator
    }
}

public inline fun <V> LongSparseArray<V>.valueIterator(): Iterable<Pair<Long, V>> {
    val length = size()
    var index = 0
    val iterator = object : Iterator<Pair<Long, V>> {
        override fun hasNext(): Boolean = index < length
        override fun next(): Pair<Long, V> = Pair(keyAt(index), valueAt(index++))
    }
    return object : Iterable<Pair<Long, V>> {
        override fun iterator(): Iterator<Pair<Long, V>> = iterator
    }
}

public inline fun <T> LongSparseArray<T>.asSequence(): Sequence<Pair<Long, T>> =
    valueIterator().asSequence()

public inline fun <T> SparseArray<T>.asSequence(): Sequence<Pair<Int, T>> =
    valueIterator().asSequence()

/**
 * リストのコピーを作る
 */
public inline fun <T> List<T>.copy(): List<T> {
    val result = ArrayList<T>()
    forEach {
        result.add(it)
    }
    return result
}
