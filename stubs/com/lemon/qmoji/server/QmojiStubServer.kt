// Stand-in for the sticker CDN, the config service and the feedback service, which cannot be had:
// a small HTTP server on loopback that builds each answer from the request (sticker list, sticker
// and shared packs as zips, global config, upgrade APK, banner, feedback). pointServices() points
// the app's HttpApi services at it through HttpApi.requestInterceptors.
package com.lemon.qmoji.server

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.lemon.common.net.HttpApi
import com.lemon.common.net.RequestInterceptor
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import okhttp3.HttpUrl
import okhttp3.Request
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

object QmojiStubServer {
    /* settable by tests */
    @Volatile var doggySwitchOn = false
    @Volatile var bannerUrl: String? = null          // null: this server's banner.png
    @Volatile var bannerLink = ""
    @Volatile var upgradeCv = 0                      // 0: no upgrade offered
    @Volatile var upgradeName = "Qmoji"
    @Volatile var upgradeTitle = "New version"
    @Volatile var upgradeContent = "Fixes and improvements"
    @Volatile var upgradeLevel = 1
    @Volatile var upgradeWarnType = 1
    @Volatile var upgradeUrl: String? = null         // null: this server's APK
    @Volatile var upgradeMd5: String? = null         // null: MD5 of the APK served
    @Volatile var failFeedback = false               // feedback answers ret "1"
    @Volatile var failList = false                   // sticker list answers 500
    val failIds: MutableSet<Long> = ConcurrentHashMap.newKeySet()  // sticker/shared pack ids answering 404

    /* recorded for tests */
    val feedbacks: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    var baseUrl = ""
        private set
    private var server: HttpServer? = null
    private val gson = Gson()

    // body forms per gender; each form gets these stickers (name to outputtype: 0 static, 1 gif)
    private val FORMS = listOf("male" to listOf("fat", "normal", "strong"), "female" to listOf("chubbiness", "hot", "normal"))
    private val KINDS = listOf("hello" to 0, "wave" to 1, "laugh" to 1)
    private val SHARED = listOf("body", "props")     // sticker k uses shared packs 0 until k
    private const val VER = 1L
    private const val SIZE = 240

    @Synchronized
    fun start(): String {
        stop()
        feedbacks.clear()
        requests.clear()
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.start()
        server = s
        baseUrl = "http://127.0.0.1:${s.address.port}"
        return baseUrl
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /**
     * Points every HttpApi service with a HOOK at [base]: the hook interceptor looked up in
     * HttpApi.requestInterceptors gets its request sent to the loopback host, path kept.
     */
    fun pointServices(base: String = baseUrl) {
        val url = HttpUrl.get(base)
        HttpApi.requestInterceptors = object : ConcurrentHashMap<Int, RequestInterceptor>(HttpApi.requestInterceptors) {
            override fun get(key: Int): RequestInterceptor? = super.get(key)?.let { hook ->
                object : RequestInterceptor {
                    override fun intercept(request: Request): Request {
                        val r = hook.intercept(request)
                        return r.newBuilder().url(r.url().newBuilder().scheme(url.scheme()).host(url.host()).port(url.port()).build()).build()
                    }
                }
            }
        }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        requests.add("${ex.requestMethod} $path")
        val sticker = Regex(".*/res/sticker/(\\d+)_(\\d+)(_en)?\\.zip").matchEntire(path)
        val shared = Regex(".*/res/shared/(\\d+)_(\\d+)\\.zip").matchEntire(path)
        val apk = Regex(".*/res/upgrade/(\\d+)\\.apk").matchEntire(path)
        when {
            path.endsWith("/sticker_list.json") ->
                if (failList) send(ex, 500, "text/plain", "list unavailable".toByteArray())
                else json(ex, stickerList())
            path.endsWith("/globalconfig") && ex.requestMethod == "POST" -> json(ex, globalConfig(body))
            path.endsWith("/feedback") && ex.requestMethod == "POST" -> {
                feedbacks.add(body)
                json(ex, if (failFeedback) result("1", "feedback refused", null)
                else result("0", "", mapOf("filename" to "feedback_${feedbacks.size}", "uptoken" to "")))
            }
            sticker != null -> pack(ex, sticker.groupValues[1].toLong()) { id ->
                stickerName(id)?.let { stickerZip(id, it, if (sticker.groupValues[3].isEmpty()) "zh" else "en") }
            }
            shared != null -> pack(ex, shared.groupValues[1].toLong()) { id -> sharedName(id)?.let { sharedZip(id, it) } }
            apk != null -> send(ex, 200, "application/vnd.android.package-archive", apk(apk.groupValues[1].toInt()))
            path.endsWith("/res/banner.png") -> send(ex, 200, "image/png", png(750, 200))
            else -> send(ex, 404, "text/plain", "not found: $path".toByteArray())
        }
    }

    private fun pack(ex: HttpExchange, id: Long, build: (Long) -> ByteArray?) {
        val bytes = if (id in failIds) null else build(id)
        if (bytes == null) send(ex, 404, "text/plain", "no pack $id".toByteArray())
        else send(ex, 200, "application/zip", bytes)
    }

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun json(ex: HttpExchange, value: Any) =
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(value).toByteArray())

    private fun result(ret: String, errmsg: String, data: Any?) =
        mapOf("ret" to ret, "errmsg" to errmsg, "systime" to "${System.currentTimeMillis() / 1000}", "data" to data)

    /* sticker list: ids 1000 + gender*100 + form*10 + kind, shared packs 5000 + gender*100 + form*10 + index */

    private fun stickerName(id: Long): String? = decode(id - 1000, KINDS.size)?.let { (g, f, k) -> "${FORMS[g].first}_${FORMS[g].second[f]}_${KINDS[k].first}" }

    private fun sharedName(id: Long): String? = decode(id - 5000, SHARED.size)?.let { (g, f, j) -> "${FORMS[g].first}_${FORMS[g].second[f]}_${SHARED[j]}" }

    private fun decode(n: Long, count: Int): Triple<Int, Int, Int>? {
        val g = (n / 100).toInt(); val f = (n % 100 / 10).toInt(); val k = (n % 10).toInt()
        return if (n >= 0 && g < FORMS.size && f < FORMS[g].second.size && k < count) Triple(g, f, k) else null
    }

    private fun stickerList(): Map<String, Any> {
        val list = mutableListOf<Map<String, Any?>>()
        FORMS.forEachIndexed { g, (gender, forms) ->
            forms.forEachIndexed { f, form ->
                KINDS.forEachIndexed { k, (_, type) ->
                    val id = 1000L + g * 100 + f * 10 + k
                    list.add(mapOf(
                        "ver" to VER, "id" to id, "rankid" to KINDS.size - k, "gender" to gender,
                        "name" to stickerName(id), "bodilyform" to form,
                        "designwidth" to SIZE, "designheight" to SIZE, "outputwidth" to SIZE, "outputheight" to SIZE,
                        "outputtype" to type, "file" to "sticker/${id}_$VER.zip", "file_en" to "sticker/${id}_${VER}_en.zip",
                        "sharedpac" to (0 until k).map { j ->
                            val sid = 5000L + g * 100 + f * 10 + j
                            mapOf("ver" to VER, "id" to sid, "name" to sharedName(sid), "gender" to gender,
                                "bodilyform" to form, "file" to "shared/${sid}_$VER.zip")
                        }))
                }
            }
        }
        return mapOf("res_ver" to 1, "urlpre" to "$baseUrl/res/", "list" to list)
    }

    /* packs: one folder named after the pack holding pack.rc and a minimal spine json */

    private fun stickerZip(id: Long, name: String, lan: String): ByteArray {
        val gif = KINDS[(id % 10).toInt()].second == 1
        val anim = if (gif) mapOf("play" to mapOf("bones" to mapOf("root" to mapOf("rotate" to
            listOf(mapOf("time" to 0, "angle" to 0), mapOf("time" to 1, "angle" to 360)))))) else emptyMap()
        return zip(mapOf(
            "$name/pack.rc" to gson.toJson(mapOf("id" to id, "ver" to VER, "name" to name, "lan" to lan, "spine" to "$name.json")),
            "$name/$name.json" to spine(name, anim)))
    }

    private fun sharedZip(id: Long, name: String) = zip(mapOf(
        "$name/pack.rc" to gson.toJson(mapOf("id" to id, "ver" to VER, "name" to name, "spine" to "$name.json")),
        "$name/$name.json" to spine(name, emptyMap<String, Any>())))

    private fun spine(name: String, animations: Map<String, Any>) = gson.toJson(mapOf(
        "skeleton" to mapOf("hash" to name, "spine" to "3.6.53", "width" to SIZE, "height" to SIZE, "images" to "./"),
        "bones" to listOf(mapOf("name" to "root")), "slots" to emptyList<Any>(),
        "skins" to mapOf("default" to emptyMap<String, Any>()), "animations" to animations))

    private fun zip(files: Map<String, String>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            files.keys.map { it.substringBefore('/') + "/" }.distinct().forEach { zip.putNextEntry(entry(it)); zip.closeEntry() }
            files.forEach { (path, text) -> zip.putNextEntry(entry(path)); zip.write(text.toByteArray()); zip.closeEntry() }
        }
        return out.toByteArray()
    }

    // fixed time, so the same content gives the same bytes (and MD5)
    private fun entry(name: String) = ZipEntry(name).apply { time = 315532800000L }

    /* global config: each asked section ("cts") is answered, its "cd" only when the server's cv is higher */

    private fun globalConfig(body: String): Map<String, Any?> {
        val asked = runCatching {
            JsonParser.parseString(body).asJsonObject.getAsJsonArray("cts").associate {
                it.asJsonObject.get("ct").asString to (it.asJsonObject.get("cv")?.asInt ?: 0)
            }
        }.getOrDefault(emptyMap())
        val map = mutableMapOf<String, Any?>()
        asked["appconfig"]?.let { cv ->
            map["appconfig"] = mapOf("cv" to 1, "cd" to if (1 > cv) mapOf("meng_dog_flag" to if (doggySwitchOn) 1 else 0,
                "banner_url" to (bannerUrl ?: "$baseUrl/res/banner.png"), "banner_link" to bannerLink) else null)
        }
        asked["upgrade"]?.let { cv ->
            map["upgrade"] = mapOf("cv" to upgradeCv, "cd" to if (upgradeCv > cv) mapOf("name" to upgradeName,
                "title" to upgradeTitle, "content" to upgradeContent, "downloadurl" to (upgradeUrl ?: "$baseUrl/res/upgrade/$upgradeCv.apk"),
                "level" to upgradeLevel, "warntype" to upgradeWarnType, "apkmd5" to (upgradeMd5 ?: md5(apk(upgradeCv)))) else null)
        }
        return result("0", "", mapOf("config_map" to map))
    }

    /**
     * The served upgrade is a plain zip whose AndroidManifest.xml is text, with no code and no
     * signature, so Android's package installer rejects it. A real APK has its manifest compiled
     * to binary XML and must be signed. Only the download itself, and its match with the apkmd5
     * sent in the upgrade config, can be exercised with this file.
     */
    private fun apk(cv: Int) = zip(mapOf("AndroidManifest.xml" to "<manifest package=\"com.lemon.qmoji\" versionCode=\"$cv\"/>"))

    private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun png(w: Int, h: Int): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = java.awt.Color(0xFF, 0xC8, 0x3C)
        g.fillRect(0, 0, w, h)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}
