// Stand-in for the Telbenex backend server (see StubBackend): the smaller services. Cloud backups (kept per
// account, downloaded by their owner only), link previews (read from pages this origin serves, never from the
// internet), chat safety notices, complaints, the guest-link visitor info, PC login by QR code (the desktop side is
// a test helper: StubBackend.createPcLoginQr / pcLoginStatus) and conversation/info.
package com.telbenex.stub

import java.net.InetAddress
import java.net.URI
import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

internal class Backup(val id: String, val owner: Long, val bytes: ByteArray, val createdAt: Long)

internal class PcLogin(val qrId: String, val deviceId: String, val expiresAt: Long) {
    /** WAITING, SCANNED, CONFIRMED or REJECTED; EXPIRED is read off the clock. */
    var status = "WAITING"
    var uid = 0L
    var token: String? = null
}

internal class Misc(private val backend: StubBackend) {
    private val backups = LinkedHashMap<String, Backup>()
    /** imageKey → the object key of a preview's image on this origin. */
    private val previewImages = HashMap<String, String>()
    private val notices = LinkedHashMap<String, MutableMap<String, Any>>()
    val complaints = ArrayList<Map<String, Any?>>()
    private val logins = HashMap<String, PcLogin>()

    init {
        // The notices every private and group chat shows until an operator changes them.
        setSafetyNotice("PRIVATE", "温馨提示：涉及金钱交易，请仔细核实对方身份，谨防诈骗", "NEW", "ONCE", true)
        setSafetyNotice("GROUP", "温馨提示：请谨慎辨别群内信息，涉及转账交易请核实身份，谨防诈骗。", "NEW", "ONCE", true)
    }

    fun setSafetyNotice(key: String, content: String, displayScope: String, repeatMode: String, closable: Boolean) {
        require(key.matches(Regex("(PRIVATE|GROUP)(:[1-9][0-9]*)?"))) { "bad notice key $key" }
        val version = (notices[key]?.get("resetVersion") as? Long ?: -1L) + 1
        notices[key] = mutableMapOf(
            "enabled" to true,
            "content" to content,
            "displayScope" to displayScope,
            "closable" to closable,
            "repeatMode" to repeatMode,
            "resetVersion" to version,
            "ruleKey" to if (':' in key) key.lowercase() else "global",
        )
        backend.accounts.users.values.filter { !it.deleted }.forEach { backend.messaging.push(it.id, "CHAT_SAFETY_RULES_UPDATED", mapOf("key" to key)) }
    }

    fun createPcLoginQr(): String {
        val login = PcLogin(UUID.randomUUID().toString().replace("-", ""), "pc-" + UUID.randomUUID().toString().take(8), now() + 3 * 60_000L)
        logins[login.qrId] = login
        return "demoapp://scan?qrId=${login.qrId}"
    }

    private fun status(login: PcLogin) = if (login.status in setOf("WAITING", "SCANNED") && login.expiresAt < now()) "EXPIRED" else login.status

    fun pcLoginStatus(qrId: String): Pair<String, String?> = logins[qrId]?.let { status(it) to it.token } ?: ("EXPIRED" to null)

    /** The live login a phone may act on: scanned by nobody else, not finished, not expired. */
    private fun login(call: Call): PcLogin {
        val login = logins[call.field("qrId").orEmpty()] ?: refuse(404, "二维码不存在，请在电脑端刷新")
        if (call.long("userId") != call.uid || (login.uid != 0L && login.uid != call.uid)) refuse(403, "该二维码已被其他账号扫描")
        if (status(login) !in setOf("WAITING", "SCANNED")) refuse(400, "二维码已失效，请在电脑端刷新")
        return login
    }

    /** A URL of this origin, under any name the stand-in answers to, as its object key; else null. */
    private fun ownKey(url: String): String? = runCatching { URI(url) }.getOrNull()
        ?.takeIf { it.scheme == "https" && it.host in setOf("endpoints.example", "localhost", "127.0.0.1") && it.port == backend.port }
        ?.rawPath?.trimStart('/')?.takeIf { it.isNotEmpty() }

    private fun meta(html: String, vararg names: String): String? = names.firstNotNullOfOrNull { name ->
        Regex("""<meta\s[^>]*(?:property|name)\s*=\s*["']$name["'][^>]*>""", RegexOption.IGNORE_CASE).find(html)?.value
            ?.let { Regex("""content\s*=\s*["']([^"']*)["']""", RegexOption.IGNORE_CASE).find(it)?.groupValues?.get(1) }
    }

    init {
        with(backend) {
            route("POST", "backup/upload") { call ->
                val file = call.parts.firstOrNull { it.name == "file" && it.filename != null } ?: refuse(400, "请选择备份文件")
                if (file.bytes.isEmpty()) refuse(400, "备份文件为空")
                if (file.bytes.size > 200 shl 20) refuse(400, "备份文件过大")
                val backup = Backup(UUID.randomUUID().toString().replace("-", ""), call.uid, file.bytes, now())
                // One backup per account: the new one replaces the old.
                backups.values.removeAll { it.owner == call.uid }
                backups[backup.id] = backup
                mapOf("id" to backup.id, "size" to backup.bytes.size, "createdAt" to backup.createdAt)
            }
            route("GET", "backup/latest") { call ->
                backups.values.lastOrNull { it.owner == call.uid }?.let {
                    mapOf("id" to it.id, "backupUrl" to "$origin/api/backup/file/${it.id}", "size" to it.bytes.size, "createdAt" to it.createdAt)
                }
            }
            route("GET", "backup/file/{id}") { call ->
                val backup = backups[call.param("id")]?.takeIf { it.owner == call.uid } ?: return@route json(404, envelope(404, "备份不存在", null))
                MockResponse().setHeader("Content-Type", "application/json").setBody(Buffer().write(backup.bytes))
            }

            route("POST", "links/preview") { call ->
                val url = call.json.str("url").orEmpty()
                // The stand-in reaches no other site: it reads the pages it serves itself.
                val page = ownKey(url)?.let { uploads.stored(it) }?.takeIf { it.contentType.startsWith("text/html") }
                    ?: refuse(422, "无法获取该网页的预览")
                val html = page.bytes.decodeToString()
                val image = meta(html, "og:image")?.let { runCatching { URI(url).resolve(it).toString() }.getOrNull() }?.let(::ownKey)
                    ?.takeIf { uploads.stored(it) != null }
                    ?.let { key -> previewImages.entries.firstOrNull { it.value == key }?.key ?: UUID.randomUUID().toString().also { previewImages[it] = key } }
                mapOf(
                    "url" to url,
                    "title" to (meta(html, "og:title") ?: Regex("<title[^>]*>([^<]*)</title>", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1)?.trim()).orEmpty(),
                    "description" to meta(html, "og:description", "description").orEmpty(),
                    "imageKey" to image,
                )
            }
            route("GET", "links/preview/image/{key}") { call ->
                val image = previewImages[call.param("key")]?.let { uploads.stored(it) } ?: return@route json(404, envelope(404, "图片不存在", null))
                MockResponse().setHeader("Content-Type", image.contentType).setBody(Buffer().write(image.bytes))
            }

            route("GET", "app/safety-notices") { _ -> mapOf("PRIVATE" to notices["PRIVATE"], "GROUP" to notices["GROUP"]) }
            route("GET", "app/chat-safety/v2/rules") { call ->
                // The chats this account can open: its friends' and its groups'.
                val chats = call.me.friends.keys.map { "PRIVATE:$it" } +
                    social.groups.values.filter { !it.dismissed && call.uid in it.members }.map { "GROUP:${it.id}" }
                mapOf("rules" to notices.filterKeys { it in chats }, "accessibleChats" to chats)
            }

            route("POST", "complaint") { call ->
                val body = call.json
                val target = accounts.user(body.lng("targetUserId"))
                val category = body.str("category").orEmpty()
                val content = body.str("content")?.trim().orEmpty()
                val evidence = body.getAsJsonArray("evidenceUrls")?.map { it.asString }.orEmpty()
                val requestId = body.str("clientRequestId").orEmpty()
                if (target.id == call.uid) refuse(400, "不能举报自己")
                if (category !in setOf("harassment", "spam", "fraud", "pornography", "violence", "other")) refuse(400, "请选择举报类型")
                if (content.isEmpty()) refuse(400, "请填写举报原因")
                if (content.length > 2000) refuse(400, "举报内容最多 2000 字")
                if (evidence.size > 9 || evidence.any { !it.startsWith("https://") }) refuse(400, "证据图片无效")
                // The same clientRequestId is the same complaint (a retried submit).
                val complaint = complaints.firstOrNull { it["reporterId"] == call.uid && requestId.isNotEmpty() && it["clientRequestId"] == requestId }
                    ?: mapOf(
                        "id" to "C" + (complaints.size + 1).toString().padStart(6, '0'),
                        "status" to "PENDING",
                        "reporterId" to call.uid,
                        "targetUserId" to target.id,
                        "category" to category,
                        "content" to content,
                        "evidenceUrls" to evidence,
                        "clientRequestId" to requestId,
                        "createdAt" to now(),
                    ).also { complaints += it }
                mapOf("id" to complaint["id"], "status" to complaint["status"])
            }

            route("GET", "guest-link/visitor-info") { call ->
                val convId = call.long("convId")
                val peers = privatePeers(convId)?.takeIf { call.uid == it.first || call.uid == it.second } ?: refuse(404, "会话不存在")
                val visitor = accounts.user(if (peers.first == call.uid) peers.second else peers.first)
                    .takeIf { it.visitorOf == call.uid } ?: refuse(404, "访客不存在")
                // The stand-in knows no places: a loopback address is this machine, any other has no region.
                val local = visitor.address.isNotEmpty() && InetAddress.getByName(visitor.address).isLoopbackAddress
                mapOf("userId" to visitor.id, "ip" to visitor.address, "region" to if (local) "本机" else "")
            }

            route("POST", "scan/scan") { call ->
                val login = login(call)
                login.uid = call.uid
                login.status = "SCANNED"
                mapOf("qrId" to login.qrId, "status" to login.status)
            }
            route("GET", "scan/status") { call ->
                val login = logins[call.query("qrId").orEmpty()]?.takeIf { it.uid == 0L || it.uid == call.uid } ?: refuse(404, "二维码不存在")
                // The desktop reports its device and platform when it shows the code.
                mapOf("qrId" to login.qrId, "status" to status(login), "pcDeviceId" to login.deviceId, "pcPlatform" to "windows", "expiresAt" to login.expiresAt)
            }
            route("POST", "scan/confirm") { call ->
                val login = login(call)
                if (login.uid != call.uid) refuse(400, "请先扫描二维码")
                if (call.long("accept") == 1L) {
                    login.status = "CONFIRMED"
                    login.token = accounts.issueToken(call.me)
                    "已允许电脑登录"
                } else {
                    login.status = "REJECTED"
                    "已拒绝电脑登录"
                }
            }

            route("GET", "conversation/info") { call ->
                val convId = call.long("convId")
                val group = social.groups[convId]
                if (!features.inConversation(call.uid, convId)) refuse(404, "会话不存在")
                if (group != null) {
                    mapOf("convId" to convId, "type" to "GROUP", "targetId" to group.id, "title" to group.name, "avatar" to group.avatar, "memberCount" to group.members.size)
                } else {
                    val peers = privatePeers(convId)!!
                    val peer = accounts.users.getValue(if (peers.first == call.uid) peers.second else peers.first)
                    val friend = call.me.friends[peer.id]
                    mapOf(
                        "convId" to convId,
                        "type" to "PRIVATE",
                        "targetId" to peer.id,
                        "title" to if (peer.id == call.uid) "我的收藏" else friend?.remark ?: peer.nickname,
                        "avatar" to peer.avatar,
                        "isFriend" to (friend != null),
                    )
                }
            }
        }
    }
}
