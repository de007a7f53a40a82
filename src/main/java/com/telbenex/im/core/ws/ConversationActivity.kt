/*
 * Tracks short-lived presence and chat-action signals for the logged-in account and turns them
 * into status labels. Views registered with watch, typing reported through input and uploads
 * wrapped by upload fill an outgoing map, which tick resends as CHAT_ACTION frames while
 * connected, along with PRESENCE_STATE heartbeats and PRESENCE_SUBSCRIBE requests. receive stores
 * incoming snapshots and actions with expiry times, which the label methods read. All maps are
 * guarded by the instance monitor, and revision is bumped so observers know to re-read.
 */
package com.telbenex.im.core.ws

import android.os.SystemClock
import com.google.gson.JsonObject
import com.telbenex.im.core.session.SessionManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * TelbeNex 通用短暂在线活动信令（PRESENCE/CHAT_ACTION），通过 TelbenexWsClient 收发。
 */
class ConversationActivity(
    private val client: TelbenexWsClient,
    private val session: SessionManager,
) {
    /**
     * SupervisorJob keeps a failure in one launched loop from cancelling the other.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private data class View(val conv: Long, val target: Long, val group: Boolean, val active: Boolean, val passive: Boolean)
    /**
     * op identifies one action to the server and seq orders its frames; sent is the last
     * successful send time (0 means never sent), until is the typing expiry and count is the
     * number of open upload handles.
     */
    private data class Local(val conv: Long, val target: Long, val group: Boolean, val action: String, var op: String = UUID.randomUUID().toString(), var seq: Long = 0L, var sent: Long = 0L, var until: Long = 0L, var count: Int = 0)
    private data class Remote(val conv: Long, val uid: Long, val action: String, val seq: Long, val active: Boolean, val until: Long)
    private data class Presence(val online: Boolean, val available: Boolean, val lastSeen: Long, val until: Long, val onlineUntil: Long)

    /**
     * Keyed by owner object; View equality decides whether a repeat watch is a no-op.
     */
    private val views = LinkedHashMap<Any, View>()
    /**
     * Keys are "typing:<identity hash of owner>" or "upload:<conv>".
     */
    private val outgoing = LinkedHashMap<String, Local>()
    /**
     * Keyed by sessionId:operationId, so frames from two sessions of one user stay separate.
     */
    private val incoming = LinkedHashMap<String, Remote>()
    private val presence = LinkedHashMap<Long, Presence>()
    /**
     * account is the uid the maps belong to; lastState 0 forces an immediate PRESENCE_STATE; dirty
     * means the subscription must be resent.
     */
    private var account = session.uid; private var foreground = false; private var lastState = 0L; private var lastSubscription = 0L; private var dirty = true
    private val _revision = MutableStateFlow(0L); val revision: StateFlow<Long> = _revision.asStateFlow()
    /**
     * Bumped on every tick and receive, not only on real changes.
     */
    private fun changed() { _revision.value++ }

    init {
        scope.launch {
            client.connected.collect { ready ->
                synchronized(this@ConversationActivity) {
                    // Runs on every connection change, up or down, because remote state is only
                    // valid for the connection that delivered it.
                    incoming.clear(); presence.clear(); dirty = true; lastState = 0L
                    // Typing entries are dropped without a stop frame; upload entries survive with
                    // a new op and seq reset, so tick resends them as a fresh operation.
                    outgoing.entries.removeAll { it.value.action == "typing" }
                    outgoing.values.forEach { it.op = UUID.randomUUID().toString(); it.seq = 0L; it.sent = 0L }
                    changed()
                }
                // tick takes the monitor itself, so it is called after leaving the synchronized
                // block.
                if (ready) tick()
            }
        }
        // Once-a-second loop drives resends and expiry even when no caller is active.
        scope.launch { while (isActive) { delay(1_000); tick() } }
    }

    @Synchronized
    fun setForeground(value: Boolean) {
        foreground = value; lastState = 0L; dirty = true
        // Backgrounding ends every typing action with an active=false frame, while uploads keep
        // running.
        if (!value) outgoing.keys.filter { outgoing[it]?.action == "typing" }.forEach(::stop)
        tick()
    }

    @Synchronized
    fun watch(owner: Any, conv: Long, target: Long, group: Boolean, active: Boolean = true, passive: Boolean = false) {
        val view = View(conv, target, group, active, passive)
        if (views[owner] == view) return
        // Switching an owner to a different view ends its typing action first.
        stop("typing:${System.identityHashCode(owner)}")
        views[owner] = view; dirty = true; tick()
    }

    @Synchronized
    fun unwatch(owner: Any) { stop("typing:${System.identityHashCode(owner)}"); views.remove(owner); dirty = true; tick() }

    @Synchronized
    fun input(owner: Any, hasText: Boolean) {
        val key = "typing:${System.identityHashCode(owner)}"
        val view = views[owner]
        // If any condition fails, typing ends, e.g. text cleared or app in background.
        if (!hasText || view == null || !view.active || view.passive || !foreground || view.conv <= 0) { stop(key); return }
        // Each call pushes expiry 4 s ahead and keeps the existing op, e.g. input at 10000 ms sets
        // until 14000; with no further input, the first tick at or after 14000 stops it.
        outgoing.getOrPut(key) { Local(view.conv, view.target, view.group, "typing") }.until = SystemClock.elapsedRealtime() + 4_000
        tick()
    }

    @Synchronized
    fun upload(conv: Long, target: Long, group: Boolean): AutoCloseable {
        // Captured so a handle from an earlier login does nothing on close.
        val loginUid = session.uid
        val key = "upload:$conv"
        // One entry per conversation; two overlapping uploads give count 2, the first close drops
        // it to 1, the second sends the stop frame.
        val action = outgoing.getOrPut(key) { Local(conv, target, group, "upload_photo") }
        action.count++; tick()
        return object : AutoCloseable {
            private var closed = false
            override fun close() {
                synchronized(this@ConversationActivity) {
                    // closed makes repeated close calls harmless.
                    if (closed || loginUid != session.uid) return
                    closed = true
                    // Only release the entry this call registered; a replaced entry is left alone.
                    val current = outgoing[key]
                    if (current === action) {
                        action.count--
                        if (action.count <= 0) stop(key)
                    }
                }
            }
        }
    }

    /**
     * The entry is removed before its final active=false frame is sent.
     */
    private fun stop(key: String) { outgoing.remove(key)?.let { send(it, false) } }

    private fun send(a: Local, active: Boolean) {
        // seq rises on every attempt, so each frame outranks the last; sent changes only on
        // success, so a failed send is retried next tick.
        a.seq++
        if (client.sendIfReady("CHAT_ACTION", mapOf("conversationType" to if (a.group) "GROUP" else "PRIVATE", "targetId" to a.target, "action" to a.action, "operationId" to a.op, "seq" to a.seq, "active" to active))) a.sent = SystemClock.elapsedRealtime()
    }

    @Synchronized
    private fun tick() {
        // A different uid or a logout wipes all state, and account then follows the session.
        if (account != session.uid || !session.loggedIn.value) { account = session.uid; views.clear(); outgoing.clear(); incoming.clear(); presence.clear(); dirty = true; lastState = 0L }
        val now = SystemClock.elapsedRealtime()
        if (client.connected.value && session.loggedIn.value) {
            // Heartbeat every 25 s; lastState only advances when the frame was sent.
            if ((lastState == 0L || now - lastState >= 25_000) && client.sendIfReady("PRESENCE_STATE", mapOf("foreground" to foreground))) lastState = now
            // Subscriptions go out at most every 500 ms; dirty stays true if sending fails.
            if (dirty && now - lastSubscription >= 500) {
                lastSubscription = now
                // In the background the subscription is sent empty.
                val visible = if (foreground) views.values.filter { it.active && it.target > 0 } else emptyList()
                // Sorting false before true lets distinctBy keep a non-passive view of a chat over
                // a passive one; at most 20 chats.
                val conversations = visible.filter { it.conv > 0 }.sortedBy { it.passive }.distinctBy { it.group to it.target }.take(20)
                // Private targets from chosen chats and from visible views with conv <= 0, capped
                // at 100.
                val users = (conversations + visible).filterNot { it.group }.map { it.target }.distinct().take(100)
                val refs = conversations.map { mapOf("conversationType" to if (it.group) "GROUP" else "PRIVATE", "targetId" to it.target) }
                dirty = !client.sendIfReady("PRESENCE_SUBSCRIBE", mapOf("userIds" to users, "chats" to refs))
            }
            // Iterates over a copy because stop removes entries.
            outgoing.toMap().forEach { (key, a) ->
                if (a.action == "typing" && a.until <= now) { stop(key) } else if (a.sent == 0L || now - a.sent >= 3_000) send(a, true)
            }
        }
        // Incoming actions are kept 10 s past expiry; readers still filter by until.
        incoming.entries.removeAll { it.value.until + 10_000 <= now }
        // Presence is dropped once its 45 s snapshot lifetime ends.
        presence.entries.removeAll { it.value.until <= now }
        changed()
    }

    @Synchronized
    fun receive(type: String, data: JsonObject) {
        val now = SystemClock.elapsedRealtime()
        if (type == "PRESENCE_SNAPSHOT") {
            data.getAsJsonArray("states")?.forEach {
                val s = it.asJsonObject
                // onlineUntil is capped at 75 s; a missing onlineForMs makes it equal now, so the
                // user counts as offline at once; a null lastSeenAt becomes 0.
                val uid = s["userId"].asLong; presence[uid] = Presence(s["online"].asBoolean, s["available"].asBoolean, s["lastSeenAt"]?.takeUnless { it.isJsonNull }?.asLong ?: 0L, now + 45_000, now + (s["onlineForMs"]?.asLong ?: 0L).coerceIn(0, 75_000))
            }
        } else if (type == "CHAT_ACTION") {
            val key = "${data["sessionId"].asString}:${data["operationId"].asString}"; val seq = data["seq"].asLong
            // A frame whose seq is not above the stored one is ignored and does not bump revision.
            if ((incoming[key]?.seq ?: -1L) >= seq) return
            val action = data["action"].asString
            // Typing lasts 8 s and other actions 10 s after the latest frame; senders repeat every
            // 3 s, so live actions stay fresh. Inactive frames are stored but filtered out by
            // actionLabel.
            incoming[key] = Remote(data["convId"].asLong, data["fromUid"].asLong, action, seq, data["active"].asBoolean, now + if (action == "typing") 8_000 else 10_000)
        }
        changed()
    }

    /**
     * Needs both a fresh snapshot and an unexpired online window.
     */
    @Synchronized fun isOnline(uid: Long): Boolean = client.connected.value && presence[uid]?.let { it.online && it.available && it.until > SystemClock.elapsedRealtime() && it.onlineUntil > SystemClock.elapsedRealtime() } == true
    /**
     * Group chats fall back to an empty string, not presence.
     */
    @Synchronized fun label(conv: Long, target: Long, group: Boolean, name: (Long) -> String = { "群成员" }): String = when {
        !client.connected.value -> "连接中…"
        else -> actionLabel(conv, group, name).ifEmpty { if (group) "" else presenceLabel(target) }
    }
    @Synchronized fun presenceLabel(target: Long): String {
        if (!client.connected.value) return ""
        val now = SystemClock.elapsedRealtime()
        // No entry, an unavailable user or a stale snapshot gives an empty string.
        return presence[target]?.takeIf { it.available && it.until > now }?.let { formatPresence(it.online && it.onlineUntil > now, it.lastSeen) }.orEmpty()
    }
    @Synchronized fun actionLabel(conv: Long, group: Boolean, name: (Long) -> String = { "群成员" }): String {
        if (!client.connected.value) return ""
        val now = SystemClock.elapsedRealtime()
        // For each user an upload outranks typing, and uploaders sort first.
        val people = incoming.values.filter { it.conv == conv && it.active && it.until > now }
            .groupBy { it.uid }.map { rows -> rows.value.maxByOrNull { if (it.action == "upload_photo") 1 else 0 }!! }
            .sortedByDescending { it.action == "upload_photo" }
        if (people.isEmpty()) return ""
        val verb = if (people.first().action == "upload_photo") "正在上传图片…" else "正在输入…"
        if (!group) return "${name(people.first().uid)}$verb"
        // With three users the result reads "A、B等 3 人" followed by the verb.
        val names = people.take(2).joinToString("、") { name(it.uid) } + if (people.size > 2) "等 ${people.size} 人" else ""
        // If users are doing different actions, a combined verb is used.
        return names + if (people.any { it.action != people.first().action }) "正在输入或上传图片…" else verb
    }

    /**
     * Times are wall-clock milliseconds; a lastSeen 5 minutes before now gives "5 分钟前在线", and
     * under one minute "刚刚在线".
     */
    companion object { fun formatPresence(online: Boolean, lastSeen: Long, now: Long = System.currentTimeMillis()): String {
        if (online) return "在线"; if (lastSeen <= 0) return ""
        val minutes = (now - lastSeen).coerceAtLeast(0) / 60_000; if (minutes < 1) return "刚刚在线"; if (minutes < 60) return "$minutes 分钟前在线"
        fun fmt(pattern: String) = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(lastSeen))
        // After an hour, today and yesterday are found by comparing yyyyMMdd strings in the
        // default time zone, and yesterday is found by subtracting one calendar day from now.
        val day = SimpleDateFormat("yyyyMMdd", Locale.ROOT); return when { day.format(Date(now)) == day.format(Date(lastSeen)) -> "今天 ${fmt("HH:mm")} 在线"; day.format(Calendar.getInstance().apply { timeInMillis = now; add(Calendar.DAY_OF_YEAR, -1) }.time) == day.format(Date(lastSeen)) -> "昨天 ${fmt("HH:mm")} 在线"
        // Same-year dates omit the year; earlier years show the full date without a time.
        Calendar.getInstance().apply { timeInMillis = lastSeen }.get(Calendar.YEAR) == Calendar.getInstance().apply { timeInMillis = now }.get(Calendar.YEAR) -> "${fmt("M 月 d 日 HH:mm")} 在线"; else -> "${fmt("yyyy 年 M 月 d 日")} 在线" }
    } }
}
