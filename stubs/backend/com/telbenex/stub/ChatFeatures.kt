// Stand-in for the Telbenex backend server (see StubBackend): chat features beside the message relay. Edits and
// deletions of stored messages (with their change feeds and MESSAGE_UPDATED / MESSAGES_DELETED pushes), clearing a
// history for everyone, pins (MESSAGE_PINS_CHANGED), read positions (conversation/read, read-known), chat folders
// with per-chat mute (CHAT_FOLDERS_CHANGED, CHAT_FOLDER_MUTE, CHAT_FOLDER_READ), and saved messages: what a user
// sent to the private chat with themself (conversation id 100000001 × uid), with their change feed.
package com.telbenex.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID

/** One entry of a change feed: its cursor, who may read it, and the update as the app applies it. */
internal class Change(val id: Long, val audience: Set<Long>, val update: Map<String, Any?>)

internal class Pin(val id: Long, val message: StubMessage, val by: Long, val at: Long)

internal class Folder(val id: String, var name: String, var conversationIds: List<Long>) {
    var version = 1L
}

internal class SavedChange(val cursor: Long, val msgId: String, val deleted: Boolean)

internal class ChatFeatures(private val backend: StubBackend) {
    private val messaging get() = backend.messaging
    private var nextChange = 1L
    private val edits = ArrayList<Change>()
    private val deletions = ArrayList<Change>()
    /** Messages deleted for everyone, and msgId → who deleted it for themself only. */
    private val gone = HashSet<String>()
    private val hidden = HashMap<String, MutableSet<Long>>()
    private val revisions = HashMap<String, Int>()
    /** "uid:kind:requestId" → the reply given, so a retried request changes nothing and gets the same answer. */
    private val done = HashMap<String, Any>()
    private val pins = HashMap<String, MutableList<Pin>>()
    private val pinRevisions = HashMap<String, Long>()
    private var nextPin = 1L
    private val folders = HashMap<Long, MutableList<Folder>>()
    private var nextFolder = 1L
    /** uid → the conversations it muted through a folder. */
    private val muted = HashMap<Long, MutableSet<Long>>()
    private val saved = HashMap<Long, MutableList<SavedChange>>()
    private var nextSaved = 1L

    fun savedId(uid: Long) = uid * 100_000_001L

    /** Whether [uid] takes part in [convId]: a group it is in, or one of its private chats (saved messages included). */
    fun inConversation(uid: Long, convId: Long): Boolean = backend.social.groups[convId]?.let { !it.dismissed && uid in it.members }
        ?: privatePeers(convId)?.let { uid == it.first || uid == it.second } ?: false

    private fun conversation(call: Call, convId: Long, type: String) {
        val group = backend.social.groups.containsKey(convId)
        if (type != (if (group) "GROUP" else "PRIVATE") || !inConversation(call.uid, convId)) refuse(403, "你不在该会话中")
    }

    private fun members(convId: Long): Set<Long> = backend.social.groups[convId]?.members?.keys?.toSet()
        ?: privatePeers(convId)?.toList()?.toSet().orEmpty()

    private fun visibleTo(uid: Long, m: StubMessage) = !m.recalled && m.msgId !in gone && uid !in hidden[m.msgId].orEmpty()

    /** A stored message of that conversation [uid] can see, else the refusal the app shows. */
    private fun message(uid: Long, convId: Long, type: String, msgId: String, fromUid: Long? = null): StubMessage {
        val m = messaging.messages[msgId]
            ?.takeIf { it.convId == convId && it.type == type && (fromUid == null || it.fromUid == fromUid) && visibleTo(uid, it) }
            ?: refuse(404, "消息不存在或已删除")
        if (uid !in messaging.recipients(m)) refuse(403, "无权操作该消息")
        return m
    }

    /** The message as the sender framed it, with the server's fields and its latest edit. */
    private fun json(m: StubMessage): JsonObject = m.data.deepCopy()

    private fun payload(m: StubMessage): JsonObject =
        runCatching { JsonParser.parseString(m.data.str("payload")).asJsonObject }.getOrElse { JsonObject() }

    private fun role(uid: Long, convId: Long) = backend.social.groups[convId]?.members?.get(uid)?.role ?: 0

    private fun once(call: Call, kind: String, requestId: String?, answer: () -> Any): Any {
        val key = "${call.uid}:$kind:${requestId.orEmpty().ifEmpty { UUID.randomUUID().toString() }}"
        return done[key] ?: answer().also { done[key] = it }
    }

    private fun page(log: List<Change>, call: Call): Map<String, Any?> {
        val after = call.long("after")
        val limit = call.long("limit").toInt().takeIf { it in 1..200 } ?: 200
        val mine = log.filter { it.id > after && call.uid in it.audience }
        val page = mine.take(limit)
        return mapOf("updates" to page.map { it.update }, "nextCursor" to (page.lastOrNull()?.id ?: after), "hasMore" to (mine.size > limit))
    }

    /** Deletes [found] for [uid] alone or for everyone in the chat, and tells those who lose them. */
    private fun delete(uid: Long, convId: Long, type: String, found: List<StubMessage>, everyone: Boolean): Map<String, Any?> {
        val audience = if (everyone) members(convId) + uid else setOf(uid)
        found.forEach { m ->
            if (everyone) gone += m.msgId else hidden.getOrPut(m.msgId) { HashSet() } += uid
            if (everyone) unpin(m)
            if (convId == savedId(uid)) savedChanged(uid, m.msgId, deleted = true)
        }
        val update = mapOf(
            "convId" to convId,
            "type" to type,
            "scope" to if (everyone) "EVERYONE" else "SELF",
            "messages" to found.map { mapOf("msgId" to it.msgId, "fromUid" to it.fromUid) },
            "deletedBy" to uid,
            "deletedAt" to now(),
        )
        deletions += Change(nextChange++, audience, update)
        audience.forEach { messaging.push(it, "MESSAGES_DELETED", update) }
        return update
    }

    private fun pinKey(convId: Long, type: String) = "$type:$convId"

    private fun pinsChanged(convId: Long, type: String) {
        val revision = pinRevisions.merge(pinKey(convId, type), 1L, Long::plus)
        members(convId).forEach { messaging.push(it, "MESSAGE_PINS_CHANGED", mapOf("convId" to convId, "conversationType" to type, "revision" to revision)) }
    }

    private fun unpin(m: StubMessage) {
        val type = m.type
        if (pins[pinKey(m.convId, type)]?.removeAll { it.message === m } == true) pinsChanged(m.convId, type)
    }

    private fun pinJson(pin: Pin) = mapOf(
        "id" to pin.id,
        "senderName" to backend.accounts.users[pin.message.fromUid]?.nickname,
        "senderAvatar" to backend.accounts.users[pin.message.fromUid]?.avatar,
        "pinnedBy" to pin.by,
        "pinnedAt" to pin.at,
        "message" to json(pin.message),
    )

    /** Everyone in a private chat manages its pins; in a group the owner and admins do. */
    private fun pinState(uid: Long, convId: Long, type: String) = mapOf(
        "convId" to convId,
        "type" to type,
        "items" to pins[pinKey(convId, type)].orEmpty().filter { visibleTo(uid, it.message) }.map(::pinJson),
        "canManage" to (type == "PRIVATE" || role(uid, convId) > 0),
        "revision" to (pinRevisions[pinKey(convId, type)] ?: 0L),
    )

    /** Marks [ids] of each conversation read for [uid]; their senders hear it. Returns the conversations taken. */
    private fun markRead(uid: Long, ids: Map<Long, List<String>>): List<Long> = ids.filterKeys { inConversation(uid, it) }.onEach { (convId, msgIds) ->
        messaging.read(uid, JsonObject().apply {
            addProperty("convId", convId)
            add("msgIds", JsonArray().apply { msgIds.forEach(::add) })
        })
    }.keys.toList()

    private fun messageIds(body: JsonObject): Map<Long, List<String>> = body.getAsJsonObject("messageIds")?.entrySet()
        ?.mapNotNull { (conv, ids) -> conv.toLongOrNull()?.let { it to ids.asJsonArray.map { id -> id.asString } } }?.toMap().orEmpty()

    private fun foldersOf(uid: Long) = folders.getOrPut(uid) { ArrayList() }

    private fun folder(call: Call): Folder = foldersOf(call.uid).firstOrNull { it.id == call.param("id") } ?: refuse(404, "文件夹不存在")

    /** Which chats a folder's mute or read may touch: the folder's, or any for "all" (the chat list's 全部 tab). */
    private fun folderChats(call: Call): (Long) -> Boolean =
        if (call.param("id") == "all") { _ -> true } else folder(call).conversationIds::contains

    private fun folderState(uid: Long) = mapOf(
        "folders" to foldersOf(uid).map { mapOf("id" to it.id, "name" to it.name, "version" to it.version, "conversationIds" to it.conversationIds) },
        "states" to muted[uid].orEmpty().map { mapOf("convId" to it, "muted" to true) },
    )

    /** Checks and applies a folder body: a 1–32 character name and at most 1000 chats. */
    private fun Folder.fill(body: JsonObject): Folder {
        val name = body.str("name")?.trim().orEmpty()
        if (name.codePointCount(0, name.length) !in 1..32) refuse(400, "名称需为 1–32 个字符")
        val ids = body.get("conversationIds").longs().distinct()
        if (ids.size > 1_000) refuse(400, "最多选择 1000 个聊天")
        this.name = name
        conversationIds = ids
        return this
    }

    private fun foldersChanged(uid: Long) = messaging.push(uid, "CHAT_FOLDERS_CHANGED", mapOf("folderIds" to foldersOf(uid).map { it.id }))

    /** Records a saved message arriving, changing or going, for the saved-messages change feed. */
    fun savedChanged(uid: Long, msgId: String, deleted: Boolean) {
        saved.getOrPut(uid) { ArrayList() } += SavedChange(nextSaved++, msgId, deleted)
    }

    /** The user's saved messages, newest first. */
    private fun savedOf(uid: Long): List<StubMessage> = messaging.messages.values
        .filter { it.type == "PRIVATE" && it.convId == savedId(uid) && visibleTo(uid, it) }
        .sortedByDescending { it.data.lng("seq") }

    private fun text(m: StubMessage): String = payload(m).let { p ->
        listOf("content", "text", "fileName", "name").firstNotNullOfOrNull { p.str(it)?.takeIf(String::isNotBlank) }
    } ?: when (m.data.str("msgType")) {
        "image" -> "[图片]"
        "video" -> "[视频]"
        "voice" -> "[语音]"
        "file" -> "[文件]"
        "sticker" -> "[表情]"
        else -> ""
    }

    private fun category(m: StubMessage): String = m.data.str("msgType").let { type ->
        if (type == "text" && Regex("https?://", RegexOption.IGNORE_CASE).containsMatchIn(text(m))) "link" else type.orEmpty()
    }

    private fun source(m: StubMessage): JsonObject? = payload(m).getAsJsonObject("savedSource")

    init {
        with(backend) {
            route("POST", "conversation/messages/edit") { call ->
                val body = call.json
                once(call, "edit", body.str("requestId")) {
                    val m = message(call.uid, body.lng("convId"), body.str("type").orEmpty(), body.str("msgId").orEmpty())
                    if (m.fromUid != call.uid) refuse(403, "只能编辑自己发送的消息")
                    if (m.data.str("msgType") != "text" || source(m) != null) refuse(400, "此消息不支持编辑")
                    val content = body.str("content").orEmpty()
                    if (content.isBlank() || content.length > 65_536) refuse(400, "请输入有效文字（最多 65536 字符）")
                    val revision = (revisions[m.msgId] ?: 0) + 1
                    if (body.lng("expectedRevision").toInt() != revision - 1) refuse(409, "消息已在其他设备编辑，请刷新后重试")
                    val mentions = body.get("mentions")?.takeIf { it.isJsonArray } ?: JsonArray()
                    val editedAt = now()
                    revisions[m.msgId] = revision
                    // The stored copy carries the edit, so pins and saved pages show the new text.
                    val edited = payload(m).apply {
                        addProperty("content", content)
                        if (has("text")) addProperty("text", content)
                        add("mentions", mentions)
                        addProperty("editRevision", revision)
                        addProperty("editedAt", editedAt)
                    }
                    m.data.addProperty("payload", edited.toString())
                    m.data.addProperty("editRevision", revision)
                    m.data.addProperty("editedAt", editedAt)
                    val update = mapOf(
                        "type" to m.type,
                        "convId" to m.convId,
                        "fromUid" to m.fromUid,
                        "msgId" to m.msgId,
                        "revision" to revision,
                        "editedAt" to editedAt,
                        "content" to content,
                        "mentions" to mentions,
                    )
                    val audience = messaging.recipients(m).filter { visibleTo(it, m) }.toSet()
                    edits += Change(nextChange++, audience, update)
                    if (m.convId == savedId(call.uid)) savedChanged(call.uid, m.msgId, deleted = false)
                    audience.forEach { messaging.push(it, "MESSAGE_UPDATED", update) }
                    update
                }
            }
            route("POST", "conversation/messages/delete") { call ->
                val body = call.json
                once(call, "delete", body.str("requestId")) {
                    val convId = body.lng("convId")
                    val type = body.str("type").orEmpty()
                    val everyone = when (body.str("scope")) {
                        "EVERYONE" -> true
                        "SELF" -> false
                        else -> refuse(400, "参数错误")
                    }
                    val entries = body.getAsJsonArray("messages")?.map { it.asJsonObject }.orEmpty()
                    if (entries.isEmpty() || entries.size > 100) refuse(400, "一次最多删除 100 条")
                    val found = entries.map { message(call.uid, convId, type, it.str("msgId").orEmpty(), it.lng("fromUid")) }.distinct()
                    // In a private chat either side may delete any message for both; in a group one's own, or any
                    // message for the owner and admins.
                    if (everyone && type == "GROUP" && role(call.uid, convId) == 0 && found.any { it.fromUid != call.uid }) {
                        refuse(403, "没有删除所选消息的权限")
                    }
                    if (everyone && convId == savedId(call.uid)) refuse(400, "收藏消息只能删除自己的")
                    delete(call.uid, convId, type, found, everyone)
                }
            }
            route("POST", "conversation/messages/clear") { call ->
                val body = call.json
                once(call, "clear", body.str("requestId")) {
                    val convId = body.lng("convId")
                    val type = body.str("type").orEmpty()
                    conversation(call, convId, type)
                    if (type == "GROUP" && role(call.uid, convId) == 0) refuse(403, "只有群主或管理员可以为所有人清空聊天记录")
                    if (type == "PRIVATE" && privatePeers(convId)?.let { it.first == it.second } == true) refuse(400, "收藏消息不能为所有人清空")
                    val found = messaging.messages.values.filter { it.convId == convId && it.type == type && !it.recalled && it.msgId !in gone }
                    val updates = found.chunked(100).map { delete(call.uid, convId, type, it, everyone = true) }
                    mapOf("convId" to convId, "type" to type, "updates" to updates)
                }
            }
            route("GET", "conversation/messages/changes") { call -> page(edits, call) }
            route("GET", "conversation/messages/deletions") { call -> page(deletions, call) }

            route("POST", "conversation/read") { call ->
                val convId = call.query("convId")?.toLongOrNull() ?: 0L
                if (call.json.lng("uid") != call.uid || !inConversation(call.uid, convId)) refuse(403, "你不在该会话中")
                val lastSeq = call.json.lng("lastSeq")
                val read = messaging.messages.values.filter {
                    it.convId == convId && it.fromUid != call.uid && it.data.lng("seq") <= lastSeq && call.uid in messaging.recipients(it)
                }
                markRead(call.uid, mapOf(convId to read.map { it.msgId }))
                mapOf("convId" to convId, "lastSeq" to lastSeq, "read" to read.size)
            }
            route("POST", "chat-folders/read-known") { call ->
                mapOf("operationId" to call.json.str("operationId"), "conversationIds" to markRead(call.uid, messageIds(call.json)))
            }

            route("GET", "conversation/pins") { call ->
                val convId = call.long("convId")
                val type = call.query("type").orEmpty()
                conversation(call, convId, type)
                pinState(call.uid, convId, type)
            }
            route("POST", "conversation/pins") { call ->
                val body = call.json
                val convId = body.lng("convId")
                val type = body.str("type").orEmpty()
                conversation(call, convId, type)
                val m = message(call.uid, convId, type, body.str("msgId").orEmpty(), body.lng("fromUid"))
                if (m.data.str("msgType") !in PINNABLE) refuse(400, "此消息不支持置顶")
                val list = pins.getOrPut(pinKey(convId, type)) { ArrayList() }
                if (list.none { it.message === m }) {
                    if (list.size >= 100) refuse(400, "最多置顶 100 条消息")
                    list.add(0, Pin(nextPin++, m, call.uid, now()))
                    pinsChanged(convId, type)
                }
                pinState(call.uid, convId, type)
            }
            route("POST", "conversation/pins/remove") { call ->
                val body = call.json
                val convId = body.lng("convId")
                val type = body.str("type").orEmpty()
                conversation(call, convId, type)
                val list = pins[pinKey(convId, type)] ?: refuse(404, "置顶消息不存在")
                val pin = list.firstOrNull { it.id == body.lng("pinId") } ?: refuse(404, "置顶消息不存在")
                if (type == "GROUP" && role(call.uid, convId) == 0 && pin.by != call.uid) refuse(403, "只有群主或管理员可以取消他人的置顶")
                list.remove(pin)
                pinsChanged(convId, type)
                pinState(call.uid, convId, type)
            }
            route("GET", "conversation/pins/detail") { call ->
                val convId = call.long("convId")
                val type = call.query("type").orEmpty()
                conversation(call, convId, type)
                val pin = pins[pinKey(convId, type)]?.firstOrNull { it.id == call.long("pinId") && visibleTo(call.uid, it.message) }
                    ?: refuse(404, "置顶消息不存在")
                pinJson(pin)
            }

            route("GET", "chat-folders") { call -> folderState(call.uid) }
            route("POST", "chat-folders") { call ->
                val folder = Folder("folder-${nextFolder++}", "", emptyList()).fill(call.json)
                foldersOf(call.uid) += folder
                foldersChanged(call.uid)
                folderState(call.uid)
            }
            route("PUT", "chat-folders/{id}") { call ->
                val folder = folder(call)
                if (call.json.lng("version") != folder.version) refuse(409, "文件夹已被其他设备修改")
                folder.fill(call.json).version++
                foldersChanged(call.uid)
                folderState(call.uid)
            }
            route("DELETE", "chat-folders/{id}") { call ->
                val folder = folder(call)
                if (call.long("version") != folder.version) refuse(409, "文件夹已被其他设备修改")
                foldersOf(call.uid).remove(folder)
                foldersChanged(call.uid)
                "文件夹已删除"
            }
            route("PUT", "chat-folders/order") { call ->
                val list = foldersOf(call.uid)
                val ids = call.json.getAsJsonArray("ids")?.map { it.asString }.orEmpty()
                if (ids.sorted() != list.map { it.id }.sorted()) refuse(409, "文件夹已变化，请刷新后重试")
                list.sortBy { ids.indexOf(it.id) }
                foldersChanged(call.uid)
                "排序已保存"
            }
            route("POST", "chat-folders/{id}/mute") { call ->
                val inFolder = folderChats(call)
                val mute = call.json.bool("mute") ?: refuse(400, "参数错误")
                val ids = call.json.get("conversationIds").longs().filter { inFolder(it) && inConversation(call.uid, it) }
                val set = muted.getOrPut(call.uid) { HashSet() }
                if (mute) set += ids else set -= ids.toSet()
                // ChatFeaturesRepository.folderEvent reads the flag as "mute".
                messaging.push(call.uid, "CHAT_FOLDER_MUTE", mapOf("folderId" to call.param("id"), "conversationIds" to ids, "mute" to mute))
                mapOf("folderId" to call.param("id"), "conversationIds" to ids, "mute" to mute)
            }
            route("POST", "chat-folders/{id}/read") { call ->
                val asked = call.json.get("conversationIds").longs().filter(folderChats(call))
                val ids = messageIds(call.json).filterKeys { it in asked }
                val taken = asked.filter { inConversation(call.uid, it) }.also { markRead(call.uid, ids) }
                val event = mapOf("folderId" to call.param("id"), "operationId" to call.json.str("operationId"), "conversationIds" to taken)
                messaging.push(call.uid, "CHAT_FOLDER_READ", event + mapOf("messageIds" to ids.mapKeys { it.key.toString() }))
                event
            }

            route("GET", "saved-messages/summary") { call ->
                val all = savedOf(call.uid)
                mapOf(
                    "total" to all.size,
                    "categories" to all.groupingBy(::category).eachCount(),
                    "sources" to all.mapNotNull { source(it)?.lng("convId") }.distinct().size,
                    "latestAt" to all.firstOrNull()?.data?.lng("timestamp"),
                )
            }
            route("GET", "saved-messages/sources") { call ->
                val keyword = call.query("keyword")?.trim().orEmpty()
                val items = savedOf(call.uid).mapNotNull { m -> source(m)?.let { it to m } }
                    .groupBy { it.first.lng("convId") }
                    .map { (convId, rows) ->
                        mapOf(
                            "sourceConvId" to convId,
                            "title" to rows.first().first.str("conversationTitle").orEmpty(),
                            "preview" to text(rows.first().second),
                            "count" to rows.size,
                        )
                    }
                    .filter { keyword.isEmpty() || (it["title"] as String).contains(keyword, true) }
                mapOf("items" to items)
            }
            route("GET", "saved-messages/messages") { call ->
                val keyword = call.query("keyword")?.trim().orEmpty()
                val category = call.query("category").orEmpty()
                val source = call.query("sourceConvId")?.toLongOrNull()
                val before = call.query("beforeId")?.toLongOrNull() ?: Long.MAX_VALUE
                val limit = call.long("limit").toInt().takeIf { it in 1..100 } ?: 50
                val matching = savedOf(call.uid).filter { m ->
                    m.data.lng("seq") < before &&
                        (category in setOf("", "all", "sources") || category(m) == category) &&
                        (source == null || source(m)?.lng("convId") == source) &&
                        (keyword.isEmpty() || text(m).contains(keyword, true) || source(m)?.str("senderName")?.contains(keyword, true) == true)
                }
                val page = matching.take(limit)
                mapOf(
                    "items" to page.map { mapOf("id" to it.data.lng("seq"), "message" to json(it)) },
                    "nextBeforeId" to page.lastOrNull()?.data?.lng("seq")?.takeIf { matching.size > limit },
                )
            }
            route("GET", "saved-messages/changes") { call ->
                val after = call.long("after")
                val limit = call.long("limit").toInt().takeIf { it in 1..200 } ?: 100
                val mine = saved[call.uid].orEmpty().filter { it.cursor > after }
                val page = mine.take(limit)
                mapOf(
                    "items" to page.map { change ->
                        mapOf("cursor" to change.cursor, "msgId" to change.msgId, "deleted" to change.deleted) +
                            if (change.deleted) emptyMap() else mapOf("message" to messaging.messages[change.msgId]?.let(::json))
                    },
                    "nextCursor" to (page.lastOrNull()?.cursor ?: after),
                    "hasMore" to (mine.size > limit),
                )
            }
            route("GET", "saved-messages/deleted") { call ->
                val after = call.long("afterId")
                val mine = saved[call.uid].orEmpty().filter { it.deleted && it.cursor > after }
                val page = mine.take(100)
                mapOf(
                    "updates" to page.map { mapOf("type" to "PRIVATE", "convId" to savedId(call.uid), "fromUid" to call.uid, "msgId" to it.msgId) },
                    "nextAfterId" to page.lastOrNull()?.cursor?.takeIf { mine.size > page.size },
                )
            }
            route("POST", "saved-messages/delete") { call ->
                val ids = call.json.getAsJsonArray("msgIds")?.map { it.asString }?.distinct().orEmpty()
                if (ids.isEmpty() || ids.size > 100) refuse(400, "一次最多删除 100 条")
                val mine = savedOf(call.uid).associateBy { it.msgId }
                val found = ids.mapNotNull { mine[it] }
                if (found.isEmpty()) refuse(404, "收藏消息不存在或已删除")
                found.forEach {
                    hidden.getOrPut(it.msgId) { HashSet() } += call.uid
                    savedChanged(call.uid, it.msgId, deleted = true)
                }
                val deleted = found.map { it.msgId }
                messaging.push(call.uid, "SYSTEM", mapOf("event" to "SAVED_MESSAGES_DELETED", "msgIds" to deleted, "timestamp" to now()))
                mapOf("msgIds" to deleted)
            }
        }
    }

    companion object {
        /** The message types the app's canPin allows. */
        private val PINNABLE = setOf("text", "image", "video", "file", "voice", "audio", "sticker", "link")
    }
}
