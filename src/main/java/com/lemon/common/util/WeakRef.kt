/*
 * Holds a value through a weak reference; invoking the instance from a coroutine returns it, or
 * throws CancellationException once it has been collected.
 */
package com.lemon.common.util

import kotlinx.coroutines.suspendCancellableCoroutine
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume

/**
 * 弱引用包装，调用时若引用对象已被回收则抛出[CancellationException].
 *
 */
class WeakRef<T>(any: T) {
    private val weakRef: WeakReference<T> = WeakReference(any)
    suspend operator fun invoke(): T = suspendCancellableCoroutine { cont ->
        cont.resume(weakRef.get() ?: throw CancellationException())
    }
}
