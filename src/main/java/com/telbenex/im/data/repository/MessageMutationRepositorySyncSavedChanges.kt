/*
 * Applies a batch of saved-message changes to the account's own chat: deleted items become
 * tombstones and the rest are merged and stored as read. The chat row is created first when it is
 * missing and a live item arrives. The preview is refreshed after the whole batch, and the cursor
 * is written last, after every item.
 */
package com.telbenex.im.data.repository

import com.google.gson.JsonObject
import com.telbenex.im.data.local.entity.ChatFeatureState
import com.telbenex.im.data.local.entity.ConversationEntity
import com.telbenex.im.domain.model.MessageKey

internal suspend fun MessageMutationRepository.syncSavedChanges(a: ChatAccount, items: List<JsonObject>, next: Long) {
    a.check(session)
    // Conversation id of the account's own saved-messages chat
    val id = a.uid * 100000001L
    // A deletion-only batch never creates the chat.
    if (items.any { !it.get("deleted").asBoolean } && a.db.conversationDao().findById(id) == null) {
        a.db.conversationDao().upsert(ConversationEntity(id, 1, a.uid, a.uid, name = "我的收藏"))
    }
    items.forEach { item ->
        if (item.get("deleted").asBoolean) tombstone(a, MessageKey("PRIVATE", id, a.uid, item.text("msgId"))) else {
            val raw = archived(item.getAsJsonObject("message"), "PRIVATE", id)
            val stored = MessageMutationMerge.apply(a.db, raw)
            // The merged message is always stored as read, whatever status it arrived with.
            a.db.messageDao().upsert(stored.copy(status = "read"))
        }
    }
    MessageMutationMerge.preview(a.db, id, a.uid, true)
    a.db.featureDao().put(ChatFeatureState("cursor:saved-changes-v1", next.toString()))
}
