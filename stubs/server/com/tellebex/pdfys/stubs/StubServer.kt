// Stand-in for the app backend (ApiConfig: sign-in, billing, home content, statistics, download
// address) and the conversion server (SdkApiConfig: sign-in, upload, pollings, download): one small
// HTTP server on 127.0.0.1, started by the tests and by the start command. The conversion work
// itself is in Conversions.kt.
package com.tellebex.pdfys.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.*
import javax.imageio.ImageIO

/**
 * Serves every request from one handler on a pooled HTTP server. JSON routes read fields merged
 * from the query string and a JSON body, and every /sdk/ path except login needs a token issued by
 * /sdk/login. Uploads are parsed as multipart and queued as jobs on two worker threads, then read
 * back through pollings, /api/download and /oss/. All state lives in in-memory sets and maps for
 * the life of the instance. A user counts as paid only after markPaid, and /api/pay answers unpaid
 * whatever it is sent.
 */
class StubServer(val port: Int = 8866) {
    val base = "http://127.0.0.1:$port/"

    private val records = CopyOnWriteArrayList<String>()
    /** Recorded statistics, each "type/name", oldest first. */
    val statistics: List<String> get() = records.toList()

    private class Job(val ossName: String, val msg: String) {
        @Volatile var state = 1 // 1 working, 3 done, 2 failed
        @Volatile var result: ByteArray? = null
    }

    private class Part(val filename: String?, val data: ByteArray)

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val paid = ConcurrentHashMap.newKeySet<String>()
    private val sdkTokens = ConcurrentHashMap.newKeySet<String>()
    private val jobs = ConcurrentHashMap<String, Job>()
    private var server: HttpServer? = null
    private var httpPool: ExecutorService? = null
    private var workers: ExecutorService? = null

    /** The only way a user becomes paid. */
    fun markPaid(token: String) {
        paid += token
    }

    @Synchronized
    fun start(): StubServer {
        check(server == null) { "already started" }
        httpPool = Executors.newCachedThreadPool()
        workers = Executors.newFixedThreadPool(2)
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
            executor = httpPool
            createContext("/") { handle(it) }
            start()
        }
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        httpPool?.shutdownNow()
        workers?.shutdownNow()
        server = null; httpPool = null; workers = null
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val body = ex.requestBody.readAllBytes()
            val p = query(ex.requestURI.rawQuery) + if (path == "/sdk/upload") emptyMap() else fields(String(body, Charsets.UTF_8))
            if (path.startsWith("/sdk/") && path != "/sdk/login" && ex.requestHeaders.getFirst("token").orEmpty() !in sdkTokens) {
                return json(ex, mapOf("code" to 401, "msg" to "missing or invalid token"), 401)
            }
            when {
                path.startsWith("/oss/") -> {
                    val (key, name) = path.removePrefix("/oss/").split('/', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                    result(ex, jobs[key]?.takeIf { it.ossName == name })
                }
                path.startsWith("/static/") && path.endsWith(".png") -> send(ex, 200, png(path), "image/png")
                path == "/sdk/upload" -> json(ex, upload(ex.requestHeaders.getFirst("Content-Type").orEmpty(), body))
                else -> json(ex, route(path, p) ?: return send(ex, 404, "not found".toByteArray(), "text/plain"))
            }
        } catch (e: Exception) {
            json(ex, mapOf("code" to 500, "msg" to e.toString()), 500)
        } finally {
            ex.close()
        }
    }

    /** The JSON routes; null when [path] is none of them. */
    private fun route(path: String, p: Map<String, String>): Map<String, Any?>? = when (path) {
        "/api/login" ->
            if (p["phone"].isNullOrBlank() || p["password"].isNullOrBlank()) fail("手机号和密码不能为空")
            else ok(mapOf("token" to UUID.randomUUID().toString()))
        "/api/function" -> mapOf("code" to 0, "msg" to "ok", "status" to if (p["token"].orEmpty() in paid) 1 else 2)
        "/api/member" -> ok(mapOf("vip_type" to if (p["token"].orEmpty() in paid) 1 else 0))
        "/api/pay" -> mapOf("code" to 1, "msg" to "未支付", "data" to mapOf("paid" to false))
        "/api/download" -> {
            val key = p["file_key"].orEmpty()
            val job = jobs[key]
            if (job?.state != 3) fail("文件不存在或尚未转换完成")
            else ok(mapOf("oss_url" to "${base}oss/$key/${job.ossName}", "oss_name" to job.ossName))
        }
        "/api/home" -> ok(
            mapOf(
                "bnanner" to "${base}static/banner.png",
                "list1" to mapOf("index" to LABELS.map { mapOf("name" to it, "icon" to "${base}static/icon.png") }),
                "carmasg" to listOf("欢迎使用PDF转换器", "文件转换完成后可在文件库查看", "开通会员享受全部功能"),
            )
        )
        "/api/service" -> ok(listOf(mapOf("email" to "support@127.0.0.1")))
        "/api/channel" -> ok(mapOf("examine" to true))
        "/api/statistics" -> {
            records += "${p["type"].orEmpty()}/${p["name"].orEmpty()}"
            mapOf("code" to 0, "msg" to "ok")
        }
        "/sdk/login" -> ok(mapOf("token" to UUID.randomUUID().toString().also { sdkTokens += it }))
        "/sdk/pollings" -> {
            val key = p["file_key"].orEmpty()
            val job = jobs[key]
            if (job == null) mapOf("code" to 1, "msg" to "unknown file_key", "data" to listOf(mapOf("state" to 2)))
            else mapOf("code" to 0, "msg" to job.msg, "data" to listOf(mapOf("file_key" to key, "state" to job.state)))
        }
        else -> null
    }

    private fun upload(contentType: String, body: ByteArray): Map<String, Any?> {
        val parts = multipart(contentType, body)
        val type = parts["handle_type"]?.data?.toString(Charsets.UTF_8)?.trim().orEmpty()
        val opt = fields(parts["option"]?.data?.toString(Charsets.UTF_8))
        val ext = Conversions.extension(type, opt) ?: return fail("unknown handle_type: $type")
        val file = parts["file"]
        if (file == null || file.data.isEmpty()) return fail("missing or empty file")
        val key = UUID.randomUUID().toString().replace("-", "")
        val job = Job(ossBase(file.filename) + "." + ext, if (Conversions.isStandIn(type)) "stand-in: no conversion" else "ok")
        jobs[key] = job
        workers!!.execute {
            try {
                job.result = Conversions.convert(type, opt, file.data)
                job.state = 3
            } catch (e: Throwable) {
                job.state = 2
            }
        }
        return mapOf("code" to 0, "msg" to job.msg, "data" to mapOf("file_key" to key))
    }

    /** The original base name with '.', '/', '\', spaces (and '?', '#', '%', which break a URL) made '_'. */
    private fun ossBase(filename: String?): String {
        val name = filename.orEmpty().substringAfterLast('/').substringAfterLast('\\')
        return (if ('.' in name) name.substringBeforeLast('.') else name).replace(Regex("[./\\\\ ?#%]"), "_").ifEmpty { "file" }
    }

    /** Form parts by name, from a multipart/form-data body (binary safe). */
    private fun multipart(contentType: String, body: ByteArray): Map<String, Part> {
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1) ?: return emptyMap()
        val delimiter = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
        val data = "\r\n".toByteArray() + body
        val parts = HashMap<String, Part>()
        var pos = indexOf(data, delimiter, 0)
        while (pos >= 0) {
            val start = pos + delimiter.size
            if (start + 1 < data.size && data[start] == '-'.code.toByte() && data[start + 1] == '-'.code.toByte()) break
            val headEnd = indexOf(data, "\r\n\r\n".toByteArray(), start)
            val next = indexOf(data, delimiter, start)
            if (headEnd < 0 || next < headEnd) break
            val head = String(data, start, headEnd - start, Charsets.UTF_8)
            val name = Regex("(?<!file)name=\"([^\"]*)\"", RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1)
            val filename = Regex("filename=\"([^\"]*)\"", RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1)
            if (name != null) parts[name] = Part(filename, data.copyOfRange(headEnd + 4, next))
            pos = next
        }
        return parts
    }

    private fun indexOf(a: ByteArray, b: ByteArray, from: Int): Int {
        outer@ for (i in from..a.size - b.size) {
            for (j in b.indices) if (a[i + j] != b[j]) continue@outer
            return i
        }
        return -1
    }

    /** The primitive fields of a JSON object text; empty for anything else. */
    private fun fields(text: String?): Map<String, String> = runCatching {
        JsonParser.parseString(text).asJsonObject.entrySet()
            .filter { it.value.isJsonPrimitive }.associate { it.key to it.value.asString }
    }.getOrDefault(emptyMap())

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val (k, v) = it.split('=', limit = 2).let { kv -> kv[0] to kv.getOrElse(1) { "" } }
        URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
    }

    private fun png(path: String): ByteArray {
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color(path.hashCode() and 0xFFFFFF); fillRect(0, 0, 64, 64); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun result(ex: HttpExchange, job: Job?) {
        val bytes = job?.result?.takeIf { job.state == 3 }
        if (bytes == null) send(ex, 404, "not found".toByteArray(), "text/plain")
        else send(ex, 200, bytes, "application/octet-stream")
    }

    private fun ok(data: Any) = mapOf("code" to 0, "msg" to "ok", "data" to data)
    private fun fail(msg: String) = mapOf("code" to 1, "msg" to msg)

    private fun json(ex: HttpExchange, answer: Map<String, Any?>, status: Int = 200) =
        send(ex, status, gson.toJson(answer).toByteArray(), "application/json; charset=utf-8")

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private companion object {
        val LABELS = listOf(
            "PDF转Word", "Word转PDF", "图片转PDF", "PDF转图片", "PDF压缩", "PDF拆分", "图片压缩", "视频压缩",
        )
    }
}
