// Stand-in for the Telbenex backend server (see StubBackend): the WebSocket at /ws. AUTH, PING/PONG, private
// and group messages (stored, delivered to online recipients, echoed to the sender as its ack, queued for
// offline users until their next AUTH), READ, recalls, typing/upload actions, presence, and the call
// signalling relayed between the two peers with rtc/token's grants.
package com.telbenex.stub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

internal class WsSession(val id: String, val socket: WebSocket, val address: String) {
    var uid = 0L
    var token: String? = null
    var foreground = false
    var watching: Set<Long> = emptySet()
}

/** A message as the sender framed it, plus the server's fields; kept for ids that later frames name. */
internal class StubMessage(val type: String, val data: JsonObject, val receivedAt: Long) {
    val msgId: String = data.str("msgId").orEmpty()
    val convId = data.lng("convId")
    val fromUid = data.lng("fromUid")
    val toUid = data.lng("toUid")
    var recalled = false
}

internal class RtcGrant(val appId: String, val channelId: String, val callerUid: Long, val callerToken: String, val calleeUid: Long, val calleeToken: String)

internal class StubCall(val callId: String, val caller: Long, val callee: Long, val invite: JsonObject, val grant: RtcGrant?) {
    var accepted = false
}

internal class Messaging(private val backend: StubBackend) {
    private val sessions = LinkedHashMap<String, WsSession>()
    /** Frames for users with no open session, sent after their next AUTH. */
    private val pending = HashMap<Long, MutableList<String>>()
    val messages = LinkedHashMap<String, StubMessage>()
    private val grants = HashMap<String, RtcGrant>()
    private val calls = LinkedHashMap<String, StubCall>()
    /** Each conversation numbers its messages 1, 2, …: conversation/read and the saved-messages pages go by it. */
    private val seqs = HashMap<Long, Long>()

    private val users get() = backend.accounts.users

    init {
        // A token per side of the channel, kept so the call signalling hands each peer its own.
        backend.route("POST", "rtc/token") { call ->
            val body = call.json
            if (body.lng("fromUid") != call.uid) refuse(403, "无权发起该通话")
            val callee = backend.accounts.user(body.lng("toUid"))
            if (callee.id == call.uid) refuse(400, "不能呼叫自己")
            val channelId = body.str("channelId")?.takeIf { it.isNotBlank() } ?: "call_${now()}_${call.uid}_${callee.id}"
            fun token() = "rtc-" + UUID.randomUUID().toString().replace("-", "")
            val grant = RtcGrant("telbenex-rtc", channelId, call.uid, token(), callee.id, token())
            grants[channelId] = grant
            mapOf(
                "appId" to grant.appId,
                "channelId" to channelId,
                "callerUid" to grant.callerUid.toString(),
                "callerToken" to grant.callerToken,
                "calleeUid" to grant.calleeUid.toString(),
                "calleeToken" to grant.calleeToken,
                "expireAt" to now() + 24 * 3_600_000L,
            )
        }
    }

    fun upgrade(): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        private var session: WsSession? = null
        // The peer's address: MockWebServer serves each connection on a thread it names after it
        // ("MockWebServer /127.0.0.1:51234"), and asks for this upgrade on that thread.
        private val address = Thread.currentThread().name.substringAfter('/', "").substringBeforeLast(':', "")

        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(backend.lock) { session = WsSession(UUID.randomUUID().toString(), webSocket, address).also { sessions[it.id] = it } }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(backend.lock) {
                val current = session ?: return
                runCatching { receive(current, text) }.onFailure { System.err.println("[stub backend] ws frame dropped: $it") }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            closed()
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = closed()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = closed()

        private fun closed() {
            synchronized(backend.lock) { session?.let(::leave) }
        }
    })

    private fun frame(type: String, data: Any?) = backend.gson.toJson(mapOf("type" to type, "data" to data, "timestamp" to now()))

    private fun send(session: WsSession, type: String, data: Any?) {
        session.socket.send(frame(type, data))
    }

    private fun online(uid: Long) = sessions.values.any { it.uid == uid && it.foreground }

    /** Sends to every open session of [uid]; a [durable] frame waits for the next AUTH when there is none. */
    fun push(uid: Long, type: String, data: Any?, durable: Boolean = true) {
        val text = frame(type, data)
        val open = sessions.values.filter { it.uid == uid }
        if (open.isEmpty()) {
            if (durable) pending.getOrPut(uid) { mutableListOf() } += text
        } else {
            open.forEach { it.socket.send(text) }
        }
    }

    /** Closes the sockets of [uid] whose token was revoked; the app's reconnect then meets the AUTH refusal. */
    fun disconnect(uid: Long, keepToken: String?) {
        sessions.values.filter { it.uid == uid && it.token != keepToken }.forEach { it.socket.close(4001, "token revoked") }
    }

    private fun receive(session: WsSession, text: String) {
        val frame = JsonParser.parseString(text).asJsonObject
        val type = frame.str("type") ?: return
        if (type == "AUTH") return auth(session, frame.str("data"))
        if (session.uid == 0L) return send(session, "ERROR", mapOf("error" to "NEED_AUTH"))
        val data = frame.get("data")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        when (type) {
            "PING" -> send(session, "PONG", null)
            "PRIVATE", "GROUP" -> message(session, type, data)
            "READ" -> read(session.uid, data)
            "RECALL_PRIVATE", "RECALL_GROUP" -> recall(session, type, data)
            "CHAT_ACTION" -> chatAction(session, data)
            "PRESENCE_STATE" -> {
                val was = online(session.uid)
                session.foreground = data.bool("foreground") == true
                // Answering each state report keeps the app's 45 s snapshot entries fresh.
                snapshot(session, session.watching)
                if (was != online(session.uid)) presenceChanged(session.uid, wentOffline = was)
            }
            "PRESENCE_SUBSCRIBE" -> {
                val chats = data.get("chats")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?.mapNotNull { it.asJsonObject.takeIf { chat -> chat.str("conversationType") == "PRIVATE" }?.lng("targetId") }
                session.watching = (data.get("userIds").longs() + chats.orEmpty()).toSet()
                snapshot(session, session.watching)
            }
            else -> if (type.startsWith("CALL_")) call(session, type, data)
        }
    }

    private fun auth(session: WsSession, token: String?) {
        val uid = backend.accounts.tokenUid(token)
        if (uid == null) {
            // The app logs out on an ERROR whose text holds 认证失败.
            send(session, "ERROR", mapOf("error" to "认证失败，请重新登录", "code" to "TOKEN_INVALID"))
            session.socket.close(4001, "auth failed")
            return
        }
        session.uid = uid
        session.token = token
        users.getValue(uid).address = session.address
        send(session, "WS_READY", mapOf("uid" to uid, "sessionId" to session.id, "serverTime" to now()))
        pending.remove(uid)?.forEach { session.socket.send(it) }
    }

    private fun leave(session: WsSession) {
        val uid = session.uid
        val was = online(uid)
        if (sessions.remove(session.id) == null || uid == 0L) return
        if (was && !online(uid)) presenceChanged(uid, wentOffline = true)
        // The last device gone ends its calls: the peer hears a cancel or a hang-up.
        if (sessions.values.none { it.uid == uid }) {
            calls.values.filter { uid == it.caller || uid == it.callee }.forEach {
                calls.remove(it.callId)
                push(if (uid == it.caller) it.callee else it.caller, if (it.accepted) "CALL_HANGUP" else "CALL_CANCEL", mapOf("callId" to it.callId), false)
            }
        }
    }

    private fun message(session: WsSession, type: String, data: JsonObject) {
        val me = session.uid
        val msgId = data.str("msgId").orEmpty()
        val convId = data.lng("convId")
        // The failure the app matches to its own row: code, conversation type, conversation and message id.
        fun fail(reason: String) = send(
            session,
            "ERROR",
            mapOf(
                "code" to "MESSAGE_SEND_FAILED",
                "error" to "MESSAGE_SEND_FAILED",
                "message" to reason,
                "conversationType" to type,
                "convId" to convId,
                "msgId" to msgId,
            ),
        )
        if (msgId.isBlank() || convId <= 0L) return fail("消息发送失败，请稍后重试")
        messages[msgId]?.let { stored ->
            // A resend of a stored message (e.g. from the app's outbox after a reconnect) is acked again.
            if (stored.fromUid == me) push(me, type, stored.data) else fail("消息发送失败，请稍后重试")
            return
        }
        val sender = users.getValue(me)
        if (sender.riskUntil > now()) return fail("账号已风控，无法发送消息")
        val out = data.deepCopy()
        out.addProperty("fromUid", me)
        out.addProperty("fromName", sender.nickname)
        if (!out.has("timestamp")) out.addProperty("timestamp", now())
        out.addProperty("serverTime", now())
        out.addProperty("seq", seqs.merge(convId, 1L, Long::plus))
        val recipients: Collection<Long>
        if (type == "GROUP") {
            val group = backend.social.groups[convId]?.takeIf { !it.dismissed } ?: return fail("群聊不存在或已解散")
            val member = group.members[me] ?: return fail("你已不在该群聊中")
            if (group.muteAll && member.role == 0) return fail("全员禁言中，无法发送消息")
            if (member.muteUntil > now()) return fail("你已被禁言，无法发送消息")
            out.addProperty("toUid", 0)
            out.addProperty("groupName", group.name)
            recipients = group.members.keys.toList()
        } else {
            val to = data.lng("toUid")
            val peer = users[to]
            if (peer == null || convId != privateConvId(me, to)) return fail("消息发送失败，请稍后重试")
            // Saved messages are a chat with oneself; any other chat needs the peer's friendship.
            if (to != me) {
                if (peer.deleted) return fail("对方账号已注销，消息未发送")
                if (me in peer.blocked) return fail("消息已发出，但被对方拒收了")
                // A web visitor and the user whose guest link it came by write each other without being friends.
                if (me !in peer.friends && sender.visitorOf != to && peer.visitorOf != me) {
                    // The app's own signal for this: it shows 您已不是对方好友 and marks msgId failed.
                    return push(me, "FRIEND_REMOVE", mapOf("actorUid" to to, "msgId" to msgId, "convId" to convId), durable = false)
                }
            }
            recipients = setOf(me, to)
        }
        messages[msgId] = StubMessage(type, out, now())
        if (type == "PRIVATE" && data.lng("toUid") == me) backend.features.savedChanged(me, msgId, deleted = false)
        // The sender's copy is the ack: the app marks its own row sent when it comes back.
        recipients.forEach { push(it, type, out) }
    }

    fun recipients(message: StubMessage): Collection<Long> =
        if (message.type == "GROUP") backend.social.groups[message.convId]?.members?.keys?.toList().orEmpty()
        else setOf(message.fromUid, message.toUid)

    /** Each sender hears which of its messages the reader has read. */
    fun read(reader: Long, data: JsonObject) {
        val convId = data.lng("convId")
        val ids = data.get("msgIds")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { it.asString }.orEmpty()
        ids.mapNotNull { messages[it] }
            .filter { it.convId == convId && it.fromUid != reader && reader in recipients(it) }
            .groupBy { it.fromUid }
            .forEach { (sender, read) ->
                push(sender, "READ", mapOf("convId" to convId, "msgIds" to read.map { it.msgId }, "readerUid" to reader))
            }
    }

    /** Same rule as the app's canRecall: one's own message, within 5 minutes (a little slack for transit). */
    private fun recall(session: WsSession, type: String, data: JsonObject) {
        val message = messages[data.str("msgId").orEmpty()]
            ?.takeIf { it.convId == data.lng("convId") && (it.type == "GROUP") == (type == "RECALL_GROUP") }
            ?: return send(session, "ERROR", mapOf("error" to "消息不存在或已删除"))
        if (message.fromUid != session.uid) return send(session, "ERROR", mapOf("error" to "只能撤回自己发送的消息"))
        if (now() - message.receivedAt > 5 * 60_000L + 10_000L) return send(session, "ERROR", mapOf("error" to "发送超过 5 分钟的消息无法撤回"))
        message.recalled = true
        val event = mutableMapOf<String, Any?>(
            "event" to "MEMBER_RECALL",
            "convId" to message.convId,
            "msgId" to message.msgId,
            "actorUid" to session.uid,
            "actorName" to users[session.uid]?.nickname,
            "timestamp" to now(),
        )
        if (message.type == "GROUP") event["groupId"] = message.convId
        recipients(message).forEach { push(it, "SYSTEM", event) }
    }

    private fun chatAction(session: WsSession, data: JsonObject) {
        val me = session.uid
        val target = data.lng("targetId")
        val group = data.str("conversationType") == "GROUP"
        val to = if (group) {
            backend.social.groups[target]?.members?.keys?.takeIf { me in it }?.filter { it != me }.orEmpty()
        } else {
            listOf(target).filter { it != me && users[it]?.blocked?.contains(me) == false }
        }
        val out = mapOf(
            "sessionId" to session.id,
            "operationId" to data.str("operationId"),
            "seq" to data.lng("seq"),
            "action" to data.str("action"),
            "active" to (data.bool("active") == true),
            "conversationType" to if (group) "GROUP" else "PRIVATE",
            "convId" to if (group) target else privateConvId(me, target),
            "fromUid" to me,
        )
        to.forEach { push(it, "CHAT_ACTION", out, durable = false) }
    }

    /** Presence as [viewer] may see it: only friends (and oneself), only while the user shares it. */
    private fun state(uid: Long, viewer: Long): Map<String, Any?> {
        val user = users[uid]
        val available = user != null && !user.deleted && user.visibility == 0 && (uid == viewer || viewer in user.friends)
        val online = available && online(uid)
        return mapOf(
            "userId" to uid,
            "online" to online,
            "available" to available,
            "lastSeenAt" to if (!available) null else if (online) now() else user?.lastSeenAt,
            "onlineForMs" to if (online) 60_000 else 0,
        )
    }

    private fun snapshot(session: WsSession, uids: Collection<Long>) {
        if (uids.isNotEmpty()) send(session, "PRESENCE_SNAPSHOT", mapOf("states" to uids.map { state(it, session.uid) }))
    }

    /** Tells every session watching [uid] its new state. */
    fun presenceChanged(uid: Long, wentOffline: Boolean = false) {
        if (wentOffline) users[uid]?.lastSeenAt = now()
        sessions.values.filter { uid in it.watching }.forEach { snapshot(it, listOf(uid)) }
    }

    private fun call(session: WsSession, type: String, data: JsonObject) {
        val me = session.uid
        val callId = data.str("callId").orEmpty()
        if (type == "CALL_INVITE") {
            val to = data.lng("toUid")
            val peer = users[to]
            if (callId.isBlank() || peer == null || peer.deleted || to == me) return send(session, "CALL_END", mapOf("callId" to callId))
            if (me in peer.blocked) return send(session, "CALL_REJECTED", mapOf("callId" to callId))
            if (calls.values.any { to == it.caller || to == it.callee }) return send(session, "CALL_BUSY", mapOf("callId" to callId))
            val grant = grants[data.str("channelId")]?.takeIf { it.callerUid == me && it.calleeUid == to }
            calls[callId] = StubCall(callId, me, to, data, grant)
            val invite = data.deepCopy()
            invite.addProperty("fromUid", me)
            // The callee joins with its own token from the grant, whatever the invite carried.
            grant?.let {
                invite.addProperty("calleeToken", it.calleeToken)
                invite.addProperty("callerToken", it.callerToken)
                invite.addProperty("appId", it.appId)
            }
            return push(to, "CALL_INVITE", invite, durable = false)
        }
        val call = calls[callId]?.takeIf { me == it.caller || me == it.callee } ?: return
        val peer = if (me == call.caller) call.callee else call.caller
        when (type) {
            "CALL_ACCEPT" -> if (me == call.callee && !call.accepted) {
                call.accepted = true
                push(peer, "CALL_ACCEPT", mapOf("callId" to callId, "uid" to me), durable = false)
                start(call)
            }
            "CALL_REJECT", "CALL_BUSY", "CALL_CANCEL", "CALL_HANGUP" -> {
                calls.remove(callId)
                push(peer, type, mapOf("callId" to callId, "fromUid" to me), durable = false)
            }
        }
    }

    /** Both peers join the channel, each with its own token. */
    private fun start(call: StubCall) {
        val invite = call.invite
        val callerToken = call.grant?.callerToken ?: invite.str("callerToken").orEmpty()
        val calleeToken = call.grant?.calleeToken ?: invite.str("calleeToken").orEmpty()
        val common = mapOf(
            "callId" to call.callId,
            "channelId" to (call.grant?.channelId ?: invite.str("channelId")),
            "appId" to (call.grant?.appId ?: invite.str("appId")),
            "callerUid" to call.caller,
            "calleeUid" to call.callee,
            "callerToken" to callerToken,
            "calleeToken" to calleeToken,
            "mediaType" to invite.str("mediaType"),
        )
        listOf(Triple(call.caller, call.callee, callerToken), Triple(call.callee, call.caller, calleeToken)).forEach { (uid, peer, token) ->
            push(uid, "CALL_START", common + mapOf("tokenSelf" to token, "peerUid" to peer, "peerNick" to users[peer]?.nickname), durable = false)
        }
    }
}
