/*
 * Applies a folders state object to the local database. It first checks the account against the
 * repository session and stores the raw JSON. It creates the saved-messages conversation when some
 * folder lists it and it is missing locally. Then it updates mute flags and reduced-unread markers
 * for conversations already stored.
 */
package com.telbenex.im.data.repository

import com.google.gson.JsonObject
import com.telbenex.im.data.local.entity.ChatFeatureState
import com.telbenex.im.data.local.entity.ConversationEntity

internal class RefreshFoldersBlock(
    private val account: ChatAccount,
    private val repository: ChatFeaturesRepository,
    private val state: JsonObject,
) {
    suspend operator fun invoke() {
        account.check(repository.session)
        account.db.featureDao().put(ChatFeatureState("folders", state.toString()))
        // Id of the user's own saved-messages conversation.
        val saved = account.uid * 100_000_001L
        if (state.objects("folders").any { folder ->
                folder.getAsJsonArray("conversationIds")?.any { it.asLong == saved } == true
            } && account.db.conversationDao().findById(saved) == null) {
            account.db.conversationDao().upsert(ConversationEntity(
                convId = saved,
                type = 1,
                ownerUid = account.uid,
                targetId = account.uid,
                name = "我的收藏",
            ))
        }
        state.objects("states").forEach { node ->
            val id = node.number("convId")
            // States for conversations not stored locally are skipped rather than created.
            val local = account.db.conversationDao().findById(id) ?: return@forEach
            // An explicit null unread value marks the conversation's unread count as reduced.
            if (node.get("unread")?.isJsonNull == true) {
                account.db.featureDao().put(ChatFeatureState("reduced-unread:$id", "true"))
            }
            // When muted is absent, the stored mute value is kept.
            account.db.conversationDao().upsert(local.copy(mute = node.get("muted")?.asBoolean ?: local.mute))
        }
    }
}
