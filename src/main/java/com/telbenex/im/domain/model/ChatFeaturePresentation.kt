/*
 * Builds chat display data from messages, users and folders. savedOrigin reads the source record
 * from a message the owner saved to their own conversation, and savedSender turns it into a name
 * and avatar. The folder helpers reorder folder ids and work out membership, and matchesSearch
 * filters pinned messages by sender or body text.
 */
package com.telbenex.im.domain.model

import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * The owner's own conversation id is ownerUid × 100000001, so uid 7 gives 700000007. Because
 * runCatching is inline, each return null exits savedOrigin itself. A parse failure becomes null
 * through getOrNull.
 */
fun Message.savedOrigin(ownerUid: Long): SavedOrigin? {
    // Only messages the owner sent to their own derived conversation carry a saved source.
    if (convId != ownerUid * 100_000_001L || fromUid != ownerUid || toUid != ownerUid) return null
    return runCatching {
        val json = JsonParser.parseString(payload).asJsonObject
            .getAsJsonObject("savedSource") ?: return null
        val origin = SavedOrigin(
            convId = json.text("convId").toLongOrNull() ?: return null,
            msgId = json.text("msgId"),
            senderUid = json.text("senderUid").toLongOrNull() ?: return null,
            senderName = json.text("senderName"),
            conversationTitle = json.text("conversationTitle")
        )
        // Rejects records whose ids are zero or negative, or whose message id is blank.
        if (origin.convId <= 0 || origin.senderUid <= 0 || origin.msgId.isBlank()) null else origin
    }.getOrNull()
}

/**
 * A missing key or a JSON null gives "", so the numeric fields above then fail toLongOrNull.
 */
private fun JsonObject.text(key: String): String = get(key)?.takeUnless { it.isJsonNull }?.asString.orEmpty()

fun User.chatDisplayName(): String = remark?.takeIf { it.isNotBlank() }
    ?: nickname?.takeIf { it.isNotBlank() }
    ?: username

/**
 * The name comes from the friend's current display name, then the saved snapshot, then a uid-based
 * fallback.
 */
fun Message.savedSender(ownerUid: Long, friends: List<User>): SavedSenderPresentation? {
    val origin = savedOrigin(ownerUid) ?: return null
    val friend = friends.firstOrNull { it.userId == origin.senderUid }
    val currentName = friend?.chatDisplayName()?.takeIf { it.isNotBlank() }
    val snapshotName = origin.senderName.takeIf { it.isNotBlank() }
    return SavedSenderPresentation(
        uid = origin.senderUid,
        name = currentName ?: snapshotName ?: "用户${origin.senderUid}",
        avatar = friend?.avatar,
        outgoing = origin.senderUid == ownerUid
    )
}

/**
 * Ids are reordered only when they are unique. Moving "c" onto "a" in [a,b,c] gives [c,a,b].
 * Moving "a" onto "c" gives [b,c,a], because after the removal, index 2 falls at the end.
 */
fun movedFolderIds(ids: List<String>, moving: String, target: String): List<String> =
    if (ids.size != ids.distinct().size) {
        ids
    } else {
        val from = ids.indexOf(moving)
        val to = ids.indexOf(target)
        if (from < 0 || to < 0 || from == to) ids else ids.toMutableList().apply {
            add(to, removeAt(from))
        }
    }

/**
 * An override decides membership on its own, so false removes a conversation that the folder
 * lists.
 */
fun folderMemberships(
    folders: List<ChatFolder>,
    conv: Long,
    overrides: Map<String, Boolean>
): Set<String> = folders.filter { overrides[it.id] ?: (conv in it.conversationIds) }.map { it.id }.toSet()

/**
 * A blank query matches everything. A payload that is not a JSON object is searched as raw text.
 */
fun PinnedMessage.matchesSearch(query: String): Boolean {
    val needle = query.trim()
    if (needle.isEmpty()) return true
    val body = runCatching {
        val json = JsonParser.parseString(message.payload).asJsonObject
        listOf("content", "text", "name", "fileName")
            .mapNotNull { key -> json.get(key)?.takeIf { it.isJsonPrimitive }?.asString }
            .joinToString(" ")
    }.getOrDefault(message.payload)
    return senderName.contains(needle, ignoreCase = true) || body.contains(needle, ignoreCase = true)
}
