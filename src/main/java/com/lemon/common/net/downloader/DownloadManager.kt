/*
 * Downloads files over OkHttp with GET and lets all callers asking for the same URL at once share
 * one Call, whose queue holds each caller's save path and listener. download() finds or creates
 * that Call under the instance lock and enqueues it with the shared callback. doOnResponse streams
 * the body to one temporary file, reports progress to every queued listener, removes the Call from
 * the map, then copies the file to each save path. downloadSync runs the same stream-and-copy path
 * on the calling thread, without sharing. Timeouts and cache size must be set before the first
 * download, because the client is built once, lazily.
 */
package com.lemon.common.net.downloader

import com.lemon.common.delegate.field
import com.lemon.common.extension.copyTo
import com.lemon.common.extension.makeFile
import com.lemon.common.extension.outputBufferedStream
import com.lemon.common.net.ICancelable
import com.lemon.common.util.NetworkUtils
import com.lemon.common.util.StorageUtils
import com.lemon.common.util.createClient
import com.lemon.common.util.createRequest
import com.lemon.common.util.fromCache
import com.lemon.common.util.silentError
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit

/**
 *
 * 通过OkHttp下载,缓存文件，只支持GET请求
 * 相同url的下载任务会保存在一个Call里，Call结束时会回调所有该call下的所有下载任务（非主线程）
 *
 */
class DownloadManager(val cacheDir: String, internal val onlyWifi: Boolean = false) {
    companion object {
        val BUFFER_SZIE = 8 * 1024
        /**
         * A var in the companion, so changing it changes the header name for every instance.
         */
        var KEY_USER_AGENT = "User-Agent"
    }

    // 连接超时时间
    var connectTimeout: Long = 0L
    // 读超时
    var readTimeout: Long = 0L
    // 最大缓存大小
    var maxCacheSize = 103833600L
    // 下载失败后最多重试次数
    var maxTryCount: Int = 5
    // 下载时User-Agent
    var agent: String =
        "Mozilla/4.0 (compatible; MSIE 6.0; ) Opera/UCWEB7.0.2.37/28/999@acme"

    // 每个url对应一个call
    internal val calls = linkedMapOf<String, Call>()// 保存下载任务,通过下载地址获取对应的下载任务

    private fun url(call: Call) = call.request().url().toString()

    // 一个call可能对应多个下载任务，主要用于复用请求减少流量
    private val Call.downloadInfos: ConcurrentLinkedQueue<DownloadInfo> get() = downloadInfoQueue!!
    private val Call.downloadInfoQueue: ConcurrentLinkedQueue<DownloadInfo>? by field {
        ConcurrentLinkedQueue<DownloadInfo>()
    }

    /**
     * Built on first use, so connectTimeout, readTimeout and maxCacheSize are read only at that
     * moment.
     */
    private val client: OkHttpClient by lazy {
        createClient {
            cache(Cache(cacheDir.makeFile(), maxCacheSize))
            retryOnConnectionFailure(true)
            connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
            readTimeout(readTimeout, TimeUnit.MILLISECONDS)
            addInterceptor { chain ->
                var res = getResponse(chain)
                var i = 0
                while (!res.isSuccessful && i < maxTryCount) {
                    i += 1
                    // Each discarded response is closed before the next attempt so its body and
                    // connection are released.
                    res.close()
                    res = getResponse(chain)
                }
                if (!res.isSuccessful) {
                    // Only after every retry has failed is connectivity checked; if neither
                    // exception applies, the failed response is returned and doOnResponse reports
                    // its status code.
                    if (!NetworkUtils.isConnected()) {
                        res.close()
                        throw NoNetworkException(chain.request().url().toString(), "no network")
                    }
                    if (!NetworkUtils.isWifiConnected() && onlyWifi) {
                        res.close()
                        throw NoWifiException(chain.request().url().toString(), "no network")
                    }
                }
                res
            }
        }
    }

    internal fun getResponse(chain: Interceptor.Chain): Response {
        // When the network is unusable, the request goes through chain.fromCache() instead of
        // proceeding to the network.
        if (isNetworkOk()) {
            return chain.proceed(chain.request())
        } else {
            return chain.fromCache()
        }
    }

    private fun isNetworkOk() = NetworkUtils.isConnected() && (!onlyWifi || NetworkUtils.isWifiConnected())

    fun download(
        url: String,
        savePath: String,
        noCache: Boolean = false,
        listener: DownloadListener
    ): ICancelable {
        val info = DownloadInfo(url, savePath, listener)

        // The request is built even when an existing Call is joined; it is then discarded along
        // with its noCache setting.
        val request = createRequest {
            url(url)
            get()
            removeHeader(KEY_USER_AGENT)
            header(KEY_USER_AGENT, agent)
            if (noCache) cacheControl(CacheControl.FORCE_NETWORK)
        }

        var curCall: Call? = null
        // Lookup and insert happen under one lock, so two threads downloading the same URL share a
        // single Call.
        lock {
            curCall = calls[url]
            if (curCall == null) {
                curCall = client.newCall(request).also {
                    calls[url] = it
                    it.enqueue(callback)//异步请求
                }
            }

            curCall!!.downloadInfos.add(info)
        }

        // Cancelling removes only this caller's entry; the Call is cancelled only when no entries
        // remain, and the map entry is removed only if it still maps to this Call and not a newer
        // one.
        return object : ICancelable {
            override fun cancel() {
                lock {
                    curCall!!.downloadInfos.remove(info)
                    if (curCall!!.downloadInfos.isEmpty()) {
                        curCall?.cancel()
                        if (calls[url] === curCall) calls.remove(url)
                    }
                }
            }
        }
    }

    /**
     * Synchronizes on this DownloadManager.
     */
    internal fun lock(block: () -> Unit) {
        synchronized(this) { block() }
    }

    private fun doOnResponse(call: Call, response: Response) {
        val url = url(call)
        if (!response.isSuccessful) {
            // The Call is removed before listeners are told, so a new download of the same URL
            // starts a fresh Call instead of joining a finished one.
            removeCall(call)
            response.close()
            call.downloadInfos.forEach {
                it.listener.onDownloadFailure(
                    DownloadHttpException(
                        url,
                        "not correct http status code：${response.code()}!",
                        response.code()
                    )
                )
            }
        } else if (response.body() == null) {
            removeCall(call)
            call.downloadInfos.forEach {
                it.listener.onDownloadFailure(DownloadNoHttpBodyException(url, "no http body!", response.code()))
            }
        } else {
            val body = response.body()!!
            val inputStream = body.byteStream().buffered(BUFFER_SZIE)
            // One network read serves every listener: the body goes to this temporary path once
            // and is then copied to each save path.
            val tempPath = StorageUtils.dateVolatileFile.absolutePath
            val outputStream = tempPath.outputBufferedStream(BUFFER_SZIE)

            // 分段读取数据并对进度作出响应
            inputStream.use { input ->
                outputStream.use { output ->
                    var downloadSize = 0L
                    val bytes = ByteArray(BUFFER_SZIE)
                    var downLoadNum = input.read(bytes)
                    // Stops at end of stream (-1) or on cancellation; a Call is cancelled only
                    // once its queue is empty, so the copy loop below then notifies nobody.
                    while (downLoadNum >= 0 && !call.isCanceled) {
                        output.write(bytes, 0, downLoadNum)
                        downloadSize += downLoadNum
                        downLoadNum = input.read(bytes)
                        // Reported after each chunk; for a 20000-byte body this gives 8192, 16384,
                        // 20000, and total is -1 if the length is unknown.
                        call.downloadInfos.forEach {
                            it.listener.onProgressChanged(downloadSize, body.contentLength())
                        }
                    }
                }
            }

            removeCall(call)
            call.downloadInfos.forEach {
                // Each save path gets its own try, so one failed copy does not stop the other
                // listeners from being notified.
                try {
                    tempPath.copyTo(it.savePath)
                    silentError {
                        it.listener.onDownloadSuccess()
                    }
                } catch (e: Exception) {
                    silentError {
                        it.listener.onDownloadFailure(
                            DownloadCopyException(
                                url,
                                "failed to copy '$tempPath' to '${it.savePath}':${e.message}",
                                e
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Blocks the calling thread, reports no progress and returns false on a bad status, a missing
     * body or any exception.
     */
    fun downloadSync(
        url: String,
        savePath: String,
        noCache: Boolean = false
    ): Boolean {
        try {
            val request = createRequest {
                url(url)
                get()
                removeHeader(KEY_USER_AGENT)
                header(KEY_USER_AGENT, agent)
                if (noCache) cacheControl(CacheControl.FORCE_NETWORK)
            }
            val call = client.newCall(request)
            val response = call.execute()

            if (!response.isSuccessful || response.body() == null) {
                response.close()
                return false
            }
            val body = response.body()!!
            val inputStream = body.byteStream().buffered(BUFFER_SZIE)
            val tempPath = StorageUtils.dateVolatileFile.absolutePath
            val outputStream = tempPath.outputBufferedStream(BUFFER_SZIE)

            // 分段读取数据
            inputStream.use { input ->
                outputStream.use { output ->
                    var downloadSize = 0L
                    val bytes = ByteArray(BUFFER_SZIE)
                    var downLoadNum = input.read(bytes)
                    while (downLoadNum >= 0 && !call.isCanceled) {
                        output.write(bytes, 0, downLoadNum)
                        downloadSize += downLoadNum
                        downLoadNum = input.read(bytes)
                    }
                }
            }

            tempPath.copyTo(savePath)
            return true
        } catch (ex: Exception) {
            return false
        }
    }

    /**
     * Removes by URL, so the key must match the one download() stored.
     */
    private fun removeCall(call: Call) = lock { calls.remove(url(call)) }

    /**
     * A single callback is shared by every Call this manager enqueues.
     */
    val callback = object : Callback {
        override fun onResponse(call: Call, response: Response) {
            try {
                doOnResponse(call, response)
            } catch (e: Exception) {
                removeCall(call)
                val url = call.request().url().toString()
                val ex = if (e is IOException) DownloadIoException(
                    url,
                    e.message,
                    e
                ) else DownloadUnkownedException(url, e.message, e)
                call.downloadInfos.forEach {
                    it.listener.onDownloadFailure(ex)
                }
            }
        }

        override fun onFailure(call: Call, e: IOException) {
            // Connection errors and cancellations arrive here; a cancelled Call has an empty
            // queue, so no one is notified.
            removeCall(call)
            call.downloadInfos.forEach {
                it.listener.onDownloadFailure(DownloadIoException(url(call), e.message, e))
            }
        }
    }

    /**
     * A data class, so remove(info) in cancel() matches by value: two identical requests with the
     * same listener are interchangeable.
     */
    internal data class DownloadInfo(
        val url: String,
        val savePath: String,
        val listener: DownloadListener
    )

    /**
     * All methods default to no-ops, and they are called on the thread that handles the Call's
     * response.
     */
    interface DownloadListener {
        fun onDownloadSuccess() {}

        fun onProgressChanged(downloaded: Long, total: Long) {}

        fun onDownloadFailure(e: DownloadException) {}
    }
}
