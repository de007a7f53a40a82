/*
 * Persists per-conversation drafts and reading positions as Gson JSON in a private
 * SharedPreferences file, keyed by owner, type and conversation id. Saves are synchronized and
 * ignored for owners of zero or less. A write that would not change the stored string is skipped,
 * and a null value removes the key. Only draft changes bump the revision flow, so observers can
 * re-read drafts when it moves. Reads swallow errors and fall back to an empty draft or null.
 */
package com.telbenex.im.feature.chat

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.telbenex.im.domain.model.Message
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ChatLocalStateStore(private val preferences: SharedPreferences) {
    constructor(context: Context) : this(
        context.getSharedPreferences("chat_local_state", Context.MODE_PRIVATE)
    )

    private val gson = Gson()
    /**
     * Counter raised once per stored draft change and exposed read-only as revision.
     */
    private val changes = MutableStateFlow(0L)
    val revision: StateFlow<Long> = changes.asStateFlow()

    fun draft(
        owner: Long,
        type: String,
        conversationId: Long
    ): ChatDraft = runCatching {
        // A missing key, unparsable JSON or any exception while rebuilding the reply all yield an
        // empty ChatDraft.
        read("draft:${key(owner, type, conversationId)}", StoredDraft::class.java)
            ?.let { stored ->
                ChatDraft(
                    input = stored.input,
                    replyTo = stored.reply?.message(),
                    mentions = stored.mentions
                )
            } ?: ChatDraft()
    }.getOrDefault(ChatDraft())

    @Synchronized
    fun saveDraft(
        owner: Long,
        type: String,
        conversationId: Long,
        draft: ChatDraft
    ) {
        // Owners of zero or less are never stored, and no revision bump happens.
        if (owner <= 0L) return
        val replyTo: Message? = draft.replyTo
        // The reply message is copied field by field into DraftReply so it serializes alongside
        // the input text.
        val reply = replyTo?.let {
            DraftReply(
                it.msgId,
                it.convId,
                it.fromUid,
                it.toUid,
                it.msgType,
                it.payload,
                it.timestamp,
                it.status,
                it.localSeq,
                it.conversationType
            )
        }
        // An empty draft becomes null, which deletes the key instead of storing an empty JSON
        // object.
        write(
            "draft:${key(owner, type, conversationId)}",
            draft.takeIf { !it.isEmpty }?.let { StoredDraft(it.input, reply, it.mentions) }
        )
    }

    fun position(
        owner: Long,
        type: String,
        conversationId: Long
    ): ChatReadingPosition? = read(
        "position:${key(owner, type, conversationId)}",
        ChatReadingPosition::class.java
    )

    @Synchronized
    fun savePosition(
        owner: Long,
        type: String,
        conversationId: Long,
        position: ChatReadingPosition
    ) {
        // Same owner rule as saveDraft, but position writes never touch the revision counter.
        if (owner > 0) {
            write("position:${key(owner, type, conversationId)}", position)
        }
    }

    /**
     * A type mismatch or parse failure returns null instead of throwing.
     */
    private fun <T> read(key: String, type: Class<T>): T? = runCatching {
        preferences.getString(key, null)?.let { gson.fromJson(it, type) }
    }.getOrNull()

    private fun write(key: String, value: Any?) {
        val next = value?.let { gson.toJson(it) }
        // Comparing serialized strings means an unchanged save neither edits preferences nor
        // emits; saving an empty draft where no key exists compares null with null and returns
        // here.
        if (preferences.getString(key, null) == next) return
        preferences.edit().apply {
            if (next == null) remove(key) else putString(key, next)
        }.apply()
        if (key.startsWith("draft:")) {
            changes.value += 1L
        }
    }

    /**
     * For example owner 5, type "p" and conversation 9 give "5:p:9", which callers prefix with
     * "draft:" or "position:".
     */
    private fun key(owner: Long, type: String, conversationId: Long) =
        "$owner:$type:$conversationId"
}
