/*
 * Drives the downloader and the Retrofit service factory against a MockWebServer on this machine.
 * Each test queues its answers on the server, runs downloads or calls, then checks what reached
 * disk, what the listeners heard and how many requests arrived. The server's request count and
 * sequence numbers tell shared calls, retries and reused connections apart. Downloads go through a
 * manager with its own cache folder and maxTryCount set to 1, under which a failing status reaches
 * the server twice.
 */
package com.lemon.common

import com.lemon.common.net.ENDPOINT
import com.lemon.common.net.HOOK
import com.lemon.common.net.HttpApi
import com.lemon.common.net.RequestInterceptor
import com.lemon.common.net.downloader.DownloadException
import com.lemon.common.net.downloader.DownloadHttpException
import com.lemon.common.net.downloader.DownloadManager
import com.lemon.common.net.downloader.download
import com.lemon.qmoji.AppTestRunner
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import retrofit2.Call
import retrofit2.http.GET
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(AppTestRunner::class)
class DownloadAndHttpTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own server and temp
     * folder, and tearDown shuts down only this one.
     */
    private val server = MockWebServer()
    private val dir = Files.createTempDirectory("dl").toFile()
    /**
     * At 40000 bytes the throttled answer in the first test spans about five 8192-byte chunks,
     * which keeps that request running while the later download calls are made.
     */
    private val body = "q".repeat(40000)

    @After
    fun tearDown() = server.shutdown()

    private fun manager() = DownloadManager(File(dir, "cache").path).apply { maxTryCount = 1 }

    /**
     * Either outcome counts the latch down, so await returns true only after every listener
     * sharing that latch has finished; progress keeps the last downloaded count.
     */
    private class Listener(val done: CountDownLatch) : DownloadManager.DownloadListener {
        var progress = 0L
        var failure: DownloadException? = null
        override fun onProgressChanged(downloaded: Long, total: Long) { progress = downloaded }
        override fun onDownloadSuccess() = done.countDown()
        override fun onDownloadFailure(e: DownloadException) { failure = e; done.countDown() }
    }

    @Test
    fun twoDownloadsOfOneUrlShareOneCallAndACancelledListenerGetsNothing() {
        // At 8192 bytes per 50 ms the body takes about 250 ms, so all three download calls are
        // made while the single request is still running.
        server.enqueue(MockResponse().setBody(body).throttleBody(8192, 50, TimeUnit.MILLISECONDS))
        val url = server.url("/pack.zip").toString()
        val done = CountDownLatch(2)
        val first = Listener(done)
        val second = Listener(done)
        // This listener has its own latch, which is never awaited, so it cannot change the count
        // the other two share.
        val third = Listener(CountDownLatch(1))
        val m = manager()
        m.download(url, File(dir, "a").path, listener = first)
        m.download(url, File(dir, "b").path, listener = second)
        // Cancelling this handle detaches only the third listener: the shared call keeps feeding
        // the other two, and no 'c' file is written.
        m.download(url, File(dir, "c").path, listener = third).cancel()

        assertTrue(done.await(10, TimeUnit.SECONDS))
        // A single request for three downloads of one URL shows that the call is shared.
        assertEquals(1, server.requestCount)
        assertEquals(body, File(dir, "a").readText())
        assertEquals(body, File(dir, "b").readText())
        // The second listener joined a call that was already running, yet its last progress is
        // still the full 40000 bytes.
        assertEquals(body.length.toLong(), second.progress)
        assertFalse(File(dir, "c").exists())
    }

    @Test
    fun aFailedStatusIsRetriedThenReportedAndDownloadSyncSaysFalse() {
        // One 404 for the first try and one for the retry that maxTryCount 1 allows.
        repeat(2) { server.enqueue(MockResponse().setResponseCode(404)) }
        val done = CountDownLatch(1)
        var failure: Exception? = null
        download(server.url("/missing").toString(), File(dir, "m").path, downloadManager = manager()) {
            failure { failure = it; done.countDown() }
        }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        // The failure arrives typed as a DownloadHttpException that carries the status code.
        assertEquals(404, (failure as DownloadHttpException).code)
        assertEquals(2, server.requestCount)

        repeat(2) { server.enqueue(MockResponse().setResponseCode(500)) }
        // downloadSync reports the failure as false instead of throwing, after the same two tries
        // that use up both 500s.
        assertFalse(manager().downloadSync(server.url("/broken").toString(), File(dir, "s").path))
        server.enqueue(MockResponse().setBody(body))
        // The same target path 's' is reused, and success after a failure leaves the full body
        // there.
        assertTrue(manager().downloadSync(server.url("/ok").toString(), File(dir, "s").path))
        assertEquals(body, File(dir, "s").readText())
    }

    @Test
    fun errorAnswersWithABodyAreClosedSoTheRetryAndTheNextRequestReuseTheConnection() {
        // Four error answers with bodies: two for the async download and two for downloadSync,
        // then one success.
        repeat(4) { server.enqueue(MockResponse().setResponseCode(404).setBody("missing")) }
        server.enqueue(MockResponse().setBody(body))
        val m = manager()
        val done = CountDownLatch(1)
        var failure: Exception? = null
        download(server.url("/missing").toString(), File(dir, "m").path, downloadManager = m) {
            failure { failure = it; done.countDown() }
        }
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertEquals(404, (failure as DownloadHttpException).code)
        // The same manager is used, so its next requests can share the connection left open by the
        // first download.
        assertFalse(m.downloadSync(server.url("/missing").toString(), File(dir, "s").path))
        assertTrue(m.downloadSync(server.url("/ok").toString(), File(dir, "s").path))
        // sequenceNumber counts requests on one connection from 0, so 0 through 4 means all five
        // requests, retries included, went over a single connection, which OkHttp reuses only once
        // each error body has been closed.
        assertEquals(listOf(0, 1, 2, 3, 4), List(5) { server.takeRequest().sequenceNumber })
    }

    object Stamp : RequestInterceptor {
        override fun intercept(request: Request) = request.newBuilder().header("stamp", "1").build()
    }

    /**
     * The endpoint's host is never contacted; the interceptor installed in the test rewrites each
     * request to the mock server.
     */
    @ENDPOINT("http://service.example/")
    @HOOK(Stamp::class)
    interface Service {
        @GET("ping")
        fun ping(): Call<String>
    }

    @Test
    fun aHookedServiceSendsTheInterceptorsRequestToItsHostAndRetriesFailures() {
        // A 503 and then a success: the call returns pong only if the failure is retried, and the
        // server then counts two requests.
        server.enqueue(MockResponse().setResponseCode(503))
        server.enqueue(MockResponse().setBody("\"pong\""))
        // The shared interceptor map is swapped for a copy and restored in finally, so the
        // replacement installed below does not outlive this test.
        val pointed = HttpApi.requestInterceptors
        HttpApi.requestInterceptors = ConcurrentHashMap(pointed)
        try {
            // The test relies on create having stored this service's hook under idCounter - 1, the
            // slot that is overwritten next.
            val service = HttpApi.create(Service::class)
            // the hook's request names this machine, so the suffixed host never goes out
            HttpApi.requestInterceptors[HttpApi.idCounter - 1] = object : RequestInterceptor {
                override fun intercept(request: Request): Request {
                    assertEquals("service.example", request.url().host())
                    return Stamp.intercept(request).newBuilder().url(request.url().newBuilder()
                            .host(server.hostName).port(server.port).build()).build()
                }
            }
            // The answer body is the JSON string "pong", which the call returns without its
            // quotes.
            assertEquals("pong", service.ping().execute().body())
        } finally {
            HttpApi.requestInterceptors = pointed
        }
        assertEquals(2, server.requestCount)
        // Skips the 503 attempt, so the retried request is the one whose path and header are
        // checked.
        server.takeRequest()
        val sent = server.takeRequest()
        // The path shows that the relative @GET path was resolved against the endpoint before the
        // host was rewritten.
        assertEquals("/ping", sent.path)
        assertEquals("1", sent.getHeader("stamp"))
    }
}
