/*
 * Wraps another Retrofit call adapter factory so that each adapter it returns is put inside
 * LmCallAdapter, which hands adapt and responseType to the wrapped adapter. A null from the
 * wrapped factory passes straight through, so Retrofit can try other factories.
 */
package com.lemon.common.net

import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit
import java.lang.reflect.Type

class LmCallAdapterFactoryProxy(val stub: CallAdapter.Factory) : CallAdapter.Factory() {
    override fun get(type: Type?, annotations: Array<out Annotation>?, retrofit: Retrofit?): CallAdapter<*, *>? {
        return stub.get(type, annotations, retrofit)?.let {
            LmCallAdapter(it as CallAdapter<Any, Any>)
        }
    }

    class LmCallAdapter<R, T>(val orig: CallAdapter<R, T>) : CallAdapter<R, T> {
        override fun adapt(call: Call<R>?): T {
            call?.request()?.cacheControl()
            return orig.adapt(call)
        }

        override fun responseType(): Type {
            return orig.responseType()
        }
    }

}
