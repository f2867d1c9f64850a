/*
 * RxJava 2 Observable helpers for building an Observable from an emitter block, collecting pairs
 * into a map, and retrying once the device is connected. The retry variants pass errors through
 * networkObservable or wifiObservable. If already connected, these rethrow the error; otherwise
 * they wait for a matching status change and then resubscribe once.
 */
package com.lemon.common.extension

import com.lemon.common.util.NetworkUtils
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import java.util.concurrent.TimeUnit

/**
 * 生成Observable
 */
fun <T> createObservable(block: ObservableEmitter<T>.() -> Unit): Observable<T> {
    // The emitter is serialized so the block may call it from several threads.
    return Observable.create<T> { block(it.serialize()) }
}

/**
 * Emits one map when the source completes; for a repeated key, the last value is kept.
 */
fun <K, V> Observable<Pair<K, V>>.asMap()
        = this.toMap({ it.first }, { it.second }).toObservable()

/**
 * 网络已连接就发射异常，否则等待网络连接后重试，用于[retryWhenNetworkConnected]
 */
private fun networkObservable(throwable: Observable<Throwable>): Observable<Any> {
    return throwable.flatMap {
        if (NetworkUtils.isConnected()) {
            Observable.error(it)
        } else {
            // take(1) turns the first connected status into a single retry signal.
            NetworkUtils.netStatusChangedObservable().filter { NetworkUtils.isConnected() }.take(1)
        }
    }
}

/**
 * wifi已连接就发射异常，否则等待wifi连接后重试，用于[retryWhenWifiConnected]
 */
private fun wifiObservable(throwable: Observable<Throwable>): Observable<Any> {
    return throwable.flatMap {
        if (NetworkUtils.isWifiConnected()) {
            Observable.error(it)
        } else {
            NetworkUtils.netStatusChangedObservable()
                    .filter {
                        it == NetworkUtils.NetworkType.NETWORK_WIFI
                    }
                    .take(1)
        }
    }
}

/**
 * wifi重连
 */
fun <T> Observable<T>.retryWhenWifiConnected(): Observable<T> {
    return this.retryWhen { wifiObservable(it) }
}

fun <T> Observable<T>.retryWhenWifiConnected(timeout: Long): Observable<T> {
    // Each retry signal is held back by timeout milliseconds before resubscribing.
    return this.retryWhen { wifiObservable(it).delay(timeout, TimeUnit.MILLISECONDS) }
}

/**
 * 网络重连
 */
fun <T> Observable<T>.retryWhenNetworkConnected(): Observable<T> {
    return this.retryWhen { networkObservable(it) }
}

fun <T> Observable<T>.retryWhenNetworkConnected(timeout: Long): Observable<T> {
    return this.retryWhen { networkObservable(it).delay(timeout, TimeUnit.MILLISECONDS) }
}

fun <T> Observable<T>.ignoreError(): Observable<T> =
        this.onErrorResumeNext(Observable.empty<T>())



/**
 * The error and completion callbacks are both empty, so failures go unreported.
 */
fun <T> Observable<T>.silentSubcribe() = subscribe({}, {}, {})
