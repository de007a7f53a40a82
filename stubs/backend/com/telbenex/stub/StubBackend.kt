// Stand-in for the Telbenex backend server, which can't be had. Written from the app's own calls, with real
// in-memory state: HTTPS REST under /api/, the WebSocket at /ws, the OSS object endpoint for uploads and the
// bootstrap host's client-config. This file holds the transport (MockWebServer + a certificate the JVM trusts
// through its trust-store setting), the route table, client-config, version/latest and app/account-risk.
// Started by the tests and by README's start command through StubBackend.start(); runs alone through main.
package com.telbenex.stub

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class StubBackend private constructor() {
    /** Every piece of state is guarded by this one lock; requests and WebSocket frames take it in turn. */
    internal val lock = Any()
    internal val gson = Gson()
    internal val random = SecureRandom()
    private val routes = ArrayList<Route>()
    private val server = MockWebServer()
    private val bootstrap = MockWebServer()
    internal val accounts = Accounts(this)
    internal val social = Social(this)
    internal val messaging = Messaging(this)
    internal val uploads = Uploads(this)
    internal val groupAdmin = GroupAdmin(this)
    internal val features = ChatFeatures(this)
    internal val moments = Moments(this)
    internal val misc = Misc(this)
    private var latest: Map<String, Any>? = null

    /** Called with each API request before it is answered, outside the lock: a test holds one request in flight with it. */
    @Volatile var beforeApi: (RecordedRequest) -> Unit = {}

    /** The port of the API origin; the bootstrap host answers on [bootstrapPort]. */
    val port: Int get() = server.port
    val bootstrapPort: Int get() = bootstrap.port
    val origin: String get() = "https://127.0.0.1:$port"

    init {
        // The bootstrap reply names this stand-in's own origin, in the form EndpointConfiguration.parse accepts.
        route("GET", "client-config", open = true) { call ->
            if (call.query("platform") != "android") refuse(400, "不支持的平台")
            mapOf(
                "platform" to "android",
                "baseUrl" to origin,
                "apiBaseUrl" to "$origin/api/",
                "webSocketUrl" to "wss://127.0.0.1:$port/ws",
                "sourcePlatform" to "android",
                "version" to 1,
                "refreshAfterSeconds" to 300,
            )
        }
        route("GET", "version/latest", open = true) { call ->
            val current = call.query("currentVersion")?.toIntOrNull() ?: 0
            mapOf("needUpdate" to ((latest?.get("versionCode") as? Int ?: 0) > current), "latest" to latest)
        }
        route("GET", "app/account-risk") { call ->
            val me = call.me
            val restricted = me.riskUntil > now()
            mapOf(
                "restricted" to restricted,
                "expiresAt" to me.riskUntil.takeIf { restricted },
                "message" to if (restricted) me.riskMessage else "",
                "serverTime" to now(),
            )
        }
    }

    /** Adds a REST route under /api/; `{name}` segments are path parameters. Routes need a Bearer token unless [open]. */
    internal fun route(method: String, pattern: String, open: Boolean = false, handle: (Call) -> Any?) {
        routes += Route(method, pattern.split('/'), open, handle)
    }

    /** The last SMS code sent to [phone], as the phone would receive it. */
    fun smsCode(phone: String): String? = synchronized(lock) { accounts.lastCodes[phone] }

    /** Publishes a release: version/latest answers it and its APK is served at its downloadUrl. */
    fun publishVersion(versionCode: Int, versionName: String, updateLog: String, forceUpdate: Boolean, apk: ByteArray) {
        synchronized(lock) {
            val url = uploads.store("release/telbenex-$versionCode.apk", apk, "application/vnd.android.package-archive")
            latest = mapOf(
                "versionCode" to versionCode,
                "versionName" to versionName,
                "downloadUrl" to url,
                "updateLog" to updateLog,
                "forceUpdate" to forceUpdate,
            )
        }
    }

    /** Restricts (or, with untilMillis 0, frees) an account's sending and tells its devices to re-read app/account-risk. */
    fun setAccountRisk(userId: Long, untilMillis: Long, message: String) {
        synchronized(lock) {
            val user = accounts.users[userId] ?: error("no user $userId")
            user.riskUntil = untilMillis
            user.riskMessage = message
            messaging.push(userId, "ACCOUNT_RISK_UPDATED", mapOf("restricted" to (untilMillis > now())))
        }
    }

    /** A PC login QR as the desktop client would show it: returns the text the phone scans (demoapp://scan?qrId=…). */
    fun createPcLoginQr(): String = synchronized(lock) { misc.createPcLoginQr() }

    /** The desktop's view of a PC login QR: WAITING, SCANNED, CONFIRMED, REJECTED or EXPIRED, and the token once CONFIRMED. */
    fun pcLoginStatus(qrId: String): Pair<String, String?> = synchronized(lock) { misc.pcLoginStatus(qrId) }

    /**
     * A web visitor of [hostUid]'s guest link, as the browser side would sign in: returns its uid and token. It may
     * message [hostUid] over the WebSocket without being a friend; guest-link/visitor-info tells its socket's address.
     */
    fun createWebVisitor(hostUid: Long): Pair<Long, String> = synchronized(lock) { accounts.createVisitor(hostUid) }

    /**
     * Serves [body] at [path] of this origin (an HTML page with og: tags, or the image one names) and returns its URL
     * under endpoints.example, a dotted name the app's preview check accepts; links/preview reads only such pages.
     */
    fun publishPage(path: String, body: ByteArray, contentType: String): String = synchronized(lock) {
        uploads.store(path.trimStart('/'), body, contentType)
        "https://endpoints.example:$port/${path.trimStart('/')}"
    }

    /**
     * Sets a chat safety notice: [key] PRIVATE or GROUP for every chat of that kind, or PRIVATE:{uid} / GROUP:{groupId}
     * for one chat. Each change raises its resetVersion, so dismissed banners show again, and tells every account.
     */
    fun setSafetyNotice(key: String, content: String, displayScope: String = "NEW", repeatMode: String = "ONCE", closable: Boolean = true) {
        synchronized(lock) { misc.setSafetyNotice(key, content, displayScope, repeatMode, closable) }
    }

    /** The complaints received so far, as the app submitted them (plus id and reporter). */
    fun complaints(): List<Map<String, Any?>> = synchronized(lock) { misc.complaints.toList() }

    fun shutdown() {
        synchronized(Companion) {
            runCatching { server.shutdown() }
            runCatching { bootstrap.shutdown() }
            if (running === this) running = null
        }
    }

    private fun listen(port: Int, bootstrapPort: Int) {
        val tls = HandshakeCertificates.Builder().heldCertificate(certificate).build()
        val dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        listOf(server to port, bootstrap to bootstrapPort).forEach { (it, at) ->
            it.useHttps(tls.sslSocketFactory(), false)
            // HTTP/1.1 only: the WebSocket upgrade needs it, and REST needs nothing more.
            it.protocols = listOf(Protocol.HTTP_1_1)
            it.dispatcher = dispatcher
            it.start(InetAddress.getByName("127.0.0.1"), at)
        }
    }

    private fun handle(request: RecordedRequest): MockResponse {
        // MockWebServer keeps every request for takeRequest(); nothing here reads them, so drop them.
        while (server.takeRequest(0, TimeUnit.NANOSECONDS) != null || bootstrap.takeRequest(0, TimeUnit.NANOSECONDS) != null) Unit
        val segments = request.requestUrl?.pathSegments ?: return json(400, envelope(400, "请求格式错误", null))
        return try {
            when {
                segments == listOf("ws") -> messaging.upgrade()
                segments.firstOrNull() == "api" -> {
                    beforeApi(request)
                    synchronized(lock) { api(request, segments.drop(1)) }
                }
                // Every other path is an object of the OSS bucket this origin stands for.
                else -> synchronized(lock) { uploads.objectRequest(request, segments.joinToString("/")) }
            }
        } catch (refusal: Refusal) {
            json(200, envelope(refusal.code, refusal.message.orEmpty(), null))
        } catch (error: Exception) {
            System.err.println("[stub backend] ${request.method} ${request.path}: $error")
            json(400, envelope(400, "请求参数错误", null))
        }
    }

    private fun api(request: RecordedRequest, path: List<String>): MockResponse {
        // A literal segment wins over a path parameter (e.g. chat-folders/order over chat-folders/{id}).
        val (route, params) = routes.mapNotNull { route -> route.match(request.method.orEmpty(), path)?.let { route to it } }
            .minByOrNull { it.second.size }
            ?: return json(404, envelope(404, "接口不存在", null))
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        val uid = accounts.tokenUid(token) ?: 0L
        if (!route.open && uid == 0L) return json(401, envelope(401, "登录已失效，请重新登录", null))
        val result = route.handle(Call(this, request, params, uid, token))
        if (result is MockResponse) return result
        val data = result.takeUnless { it == Unit }
        // A String result is both the data and the message, so callers that show displayMessage see it.
        return json(200, envelope(200, data as? String ?: "success", data))
    }

    // An error answer carries its reason in message too: ApiResult has both, and some callers (ScanRepository) read only message.
    internal fun envelope(code: Int, msg: String, data: Any?) =
        mapOf("code" to code, "msg" to msg, "data" to data) + if (code == 200) emptyMap() else mapOf("message" to msg)

    internal fun json(status: Int, body: Any?): MockResponse = MockResponse()
        .setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(gson.toJson(body))

    companion object {
        private var running: StubBackend? = null

        /** One certificate per process, for every name the app reaches the stand-in by. */
        private val certificate by lazy {
            HeldCertificate.Builder()
                .commonName("endpoints.example")
                .addSubjectAlternativeName("endpoints.example")
                .addSubjectAlternativeName("localhost")
                .addSubjectAlternativeName("127.0.0.1")
                .build()
        }

        /**
         * Starts the stand-in once per class loader (later calls return the running one): the API on [port]
         * (0 = a free one) and the bootstrap host on [bootstrapPort]. Call it before the app builds its first
         * OkHttpClient: it writes the trust store that -Djavax.net.ssl.trustStore names.
         */
        @JvmStatic
        @JvmOverloads
        @Synchronized
        fun start(port: Int = 0, bootstrapPort: Int = 443): StubBackend = running ?: StubBackend().also {
            writeTrustStore()
            it.listen(port, bootstrapPort)
            running = it
        }

        private fun writeTrustStore() {
            // Run alone (no surefire argLine), the stand-in points this JVM's trust settings at its own file.
            val path = System.getProperty("javax.net.ssl.trustStore") ?: File("target/stub-truststore.p12").absolutePath.also {
                System.setProperty("javax.net.ssl.trustStore", it)
                System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            }
            val store = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("telbenex-stub", certificate.certificate)
            }
            File(path).absoluteFile.parentFile.mkdirs()
            FileOutputStream(path).use {
                store.store(it, (System.getProperty("javax.net.ssl.trustStorePassword") ?: "changeit").toCharArray())
            }
        }

        /** Runs the stand-in alone: `[port] [bootstrapPort]`; SMS codes print on stdout. */
        @JvmStatic
        fun main(args: Array<String>) {
            val backend = start(args.getOrNull(0)?.toInt() ?: 0, args.getOrNull(1)?.toInt() ?: 443)
            println("[stub backend] ${backend.origin} (bootstrap https://endpoints.example:${backend.bootstrapPort})")
            Thread.currentThread().join()
        }
    }
}

internal class Route(val method: String, private val parts: List<String>, val open: Boolean, val handle: (Call) -> Any?) {
    fun match(method: String, path: List<String>): Map<String, String>? {
        if (method != this.method || path.size != parts.size) return null
        val params = HashMap<String, String>()
        parts.forEachIndexed { i, part ->
            if (part.startsWith("{")) params[part.trim('{', '}')] = path[i] else if (part != path[i]) return null
        }
        return params
    }
}

/** One REST request: its body read as JSON or form fields, its query and path parameters, and the caller. */
internal class Call(
    private val backend: StubBackend,
    val request: RecordedRequest,
    private val params: Map<String, String>,
    val uid: Long,
    val token: String?,
) {
    val me: StubUser get() = backend.accounts.users.getValue(uid)
    val text: String by lazy { request.body.clone().readUtf8() }
    val json: JsonObject by lazy { JsonParser.parseString(text.ifBlank { "{}" }).asJsonObject }
    private val form: Map<String, String> by lazy {
        text.split('&').filter { it.isNotEmpty() }.associate {
            val (key, value) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
    }

    /** A multipart body's parts; the file parts carry a filename. */
    val parts: List<FormPart> by lazy {
        val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: return@lazy emptyList()
        MultipartReader(request.body.clone(), boundary).use { reader ->
            generateSequence { reader.nextPart() }.map { part ->
                val disposition = part.headers["Content-Disposition"].orEmpty()
                FormPart(
                    Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1),
                    Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1),
                    part.headers["Content-Type"] ?: "application/octet-stream",
                    part.body.readByteArray(),
                )
            }.toList()
        }
    }

    fun query(name: String): String? = request.requestUrl?.queryParameter(name)
    fun param(name: String): String = params.getValue(name)
    fun field(name: String): String? = form[name]
    /** A form field, else a query parameter, as a number (0 when absent). */
    fun long(name: String): Long = (form[name] ?: query(name))?.trim()?.toLongOrNull() ?: 0L
}

internal class FormPart(val name: String?, val filename: String?, val contentType: String, val bytes: ByteArray)

internal class Refusal(val code: Int, message: String) : RuntimeException(message)

/** Ends the request with the `{code, msg, message}` body the app shows. */
internal fun refuse(code: Int, msg: String): Nothing = throw Refusal(code, msg)

internal fun now() = System.currentTimeMillis()

internal fun JsonObject.str(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

internal fun JsonObject.lng(name: String): Long = get(name)?.takeIf { it.isJsonPrimitive }?.asString?.toLongOrNull() ?: 0L

internal fun JsonObject.bool(name: String): Boolean? = get(name)?.takeIf { it.isJsonPrimitive }?.asBoolean

internal fun JsonElement?.longs(): List<Long> = this?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull {
    it.takeIf { it.isJsonPrimitive }?.asString?.toLongOrNull()
}.orEmpty()

/** Same rule as the app's ConvIdUtil.privateConvId: low * 10^8 + high. */
internal fun privateConvId(a: Long, b: Long): Long = minOf(a, b) * 100_000_000L + maxOf(a, b)

/** The two users of a private conversation id (the same one twice for saved messages), or null for a group's. */
internal fun privatePeers(convId: Long): Pair<Long, Long>? =
    (convId / 100_000_000L to convId % 100_000_000L).takeIf { it.first in 1..it.second }
