// Stand-in for Anko's doAsync/uiThread (org.jetbrains.anko, not served by Maven): the task runs on an
// executor; uiThread runs its block on the main looper while the receiver is still referenced.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
private val backgroundExecutor: ExecutorService by lazy { Executors.newFixedThreadPool(2 * Runtime.getRuntime().availableProcessors()) }

fun <T> AnkoAsyncContext<T>.uiThread(f: () -> Unit): Boolean {
    weakRef.get() ?: return false
    if (Looper.myLooper() == Looper.getMainLooper()) f() else mainHandler.post(f)
    return true
}

fun <T> T.doAsync(exceptionHandler: ((Throwable) -> Unit)? = { it.printStackTrace() },
                  executorService: ExecutorService = backgroundExecutor,
                  task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return executorService.submit(Callable {
        try {
            context.task()
        } catch (thr: Throwable) {
            exceptionHandler?.invoke(thr)
        }
        Unit
    })
}
