package com.lemon.common.net

import com.lemon.common.util.ReflectUtils
import okhttp3.CacheControl
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass

object HttpApi {
    /* 默认超时 */
    var TIMEOUT_CONNECT = 10L
        private set
    var TIMEOUT_READ = 20L
        private set
    var TIMEOUT_WRITE = 20L
        private set

    /* 缓存大小 */
    var CACHE_SIZE = 50 * 1024 * 1024L
        private set

    /* OFF_LINE缓存有效期 限制为4周 */
    var CACHE_TIME_OFF_LINE = 60 * 60 * 24 * 7 * 4L
        private set

    /**
     * ON_LINE缓存有效期(不从缓存读取)
     */
    val CACHE_TIME_ON_LINE = 0L

    var TAG = "HttpApi"
        private set

    var KEY_HOOK = ".lmid"
        private set
    /**
     * Matches KEY_HOOK plus digits at the end of the host: for host "api.lmid3", group 0 is
     * ".lmid3" and group 1 is "3".
     */
    private val REG = "\\$KEY_HOOK(\\d*)$".toRegex()
    /**
     * Next hook id; getService uses the current value, then increments it.
     */
    var idCounter = 0

    var requestInterceptors = ConcurrentHashMap<Int, RequestInterceptor>()

    /**
     * cache of created services
     */
    var modules = ConcurrentHashMap<Any, Any>()

    val httpClient: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()

        builder.connectTimeout(TIMEOUT_CONNECT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_READ, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_WRITE, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)


        builder.addInterceptor { chain ->

            /**
             * 参照REG, 取得URL中对应的ID, 如果此ID不在之前注册的钩子id中, 就原样通过, 否则进行修正
             */
            val srcUrl = chain.request().url()
            // id is null when the host has no suffix or the suffix has no digits.
            val id = REG.find(srcUrl.host())?.run { groupValues[1] }?.toIntOrNull()
            if (id?.let { requestInterceptors.containsKey(id) } == true) {
                // Removing the suffix restores the real host before the hook sees the request.
                val correctUrl = srcUrl.newBuilder()
                        .host(
                                srcUrl.host()
                                        .replace(REG.find(srcUrl.host())!!.groupValues[0], "")
                        )
                        .build()
                val newRq = chain.request().newBuilder()
                        .url(correctUrl)
                        .build()
                // The request returned by the hook, not the original, is sent on.
                chain.proceed(
                        requestInterceptors[id]!!.intercept(newRq)
                )
            } else {
                chain.proceed(chain.request())
            }
        }
        // Runs after the hook interceptor, since OkHttp applies interceptors in the order they are
        // added.
        builder.addInterceptor { chain ->

            //set no-cache and no-store cache control on the request
            val request = chain.request()
            val cacheControl = CacheControl.Builder().noCache().noStore().build()
            val newRequest = request.newBuilder().cacheControl(
                    cacheControl
            ).build()

            //retry 3 times when it failed at the first time
            var response = chain.proceed(newRequest)
            var index = 0
            // At most three extra attempts, four calls in all; the last response is returned even
            // if it is still unsuccessful.
            while (!response.isSuccessful && index++ < 3) {
                // Each unused response is closed before proceeding again.
                response.close()
                response = chain.proceed(newRequest)
            }

            //remove pragma in the response
            response.newBuilder().removeHeader(
                    "Pragma"
            ).build()
        }
        builder.build()
    }

    //--------------------------------------------------------------------------

    inline fun <reified T : Any> newInstance(): T = getService()

    inline fun <reified T : Any> create(clazz: KClass<T>): T = getService()

    inline fun <reified T : Any> getApi(clazz: Class<T>): T = getService()

    inline fun <reified T : Any> getService(): T {
        val service = modules[T::class]
        // A cached service for this class is returned without rebuilding.
        if (service is T) return service else {
            //get endpoint
            val endpoint = ReflectUtils.getAnnotation<ENDPOINT>(
                    T::class)
            // A missing ENDPOINT throws IllegalStateException.
            check(endpoint != null) { "${T::class.simpleName}必须声明ENDPOINT注解!" }


            // The !! fails with a NullPointerException if the value is not a valid HTTP URL.
            var url = HttpUrl.parse(
                    endpoint.value
            )!!
            //register hook interceptor if set
            val hook = ReflectUtils.getAnnotation<HOOK>(
                    T::class)
            if (hook != null) {
                url =
                        url.newBuilder().host(
                                url.host() + KEY_HOOK + (idCounter++).toString()
                        ).build()
                // idCounter - 1 is the id just put into the host; objectInstance!! requires the
                // HOOK class to be a Kotlin object.
                requestInterceptors[idCounter - 1] =
                        hook.value.objectInstance!!
            }

            return createBuilder(url.toString())
                    .client(httpClient)
                    .build()
                    .create(T::class.java)
                    .also {
                        modules[T::class] = it
                    }
        }
    }

    /**
     * Uses the async RxJava2 call adapter wrapped in LmCallAdapterFactoryProxy, with Gson
     * conversion.
     */
    fun createBuilder(url: String): Retrofit.Builder {
        return Retrofit.Builder()
                .baseUrl(url)
                .addCallAdapterFactory(LmCallAdapterFactoryProxy(
                        RxJava2CallAdapterFactory.createAsync())
                )
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create()
                )
    }
}
