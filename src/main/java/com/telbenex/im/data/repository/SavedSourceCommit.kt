/*
 * Writes a saved item's source records into the account's local database: the friend and group
 * held in shared Ref cells, then the conversation for origin.convId. The conversation row that
 * ends up stored is written back into conversationRef for the caller to read.
 */
package com.telbenex.im.data.repository

import com.telbenex.im.data.local.entity.ConversationEntity
import com.telbenex.im.data.local.entity.FriendEntity
import com.telbenex.im.data.local.entity.GroupEntity
import com.telbenex.im.domain.model.SavedOrigin
import kotlin.jvm.internal.Ref

internal class SavedSourceCommit(
    private val account: ChatAccount,
    private val repository: ChatFeaturesRepository,
    private val friendRef: Ref.ObjectRef<FriendEntity?>,
    private val groupRef: Ref.ObjectRef<GroupEntity?>,
    private val conversationRef: Ref.ObjectRef<ConversationEntity?>,
    private val origin: SavedOrigin,
    private val resolved: ConversationEntity,
) {
    suspend operator fun invoke() {
        // Called before any database write, against the repository's current session.
        account.check(repository.session)
        // A null element in either Ref skips that table.
        friendRef.element?.let { account.db.friendDao().upsertAll(listOf(it)) }
        groupRef.element?.let { account.db.groupDao().upsert(it) }
        // Keep the stored conversation if present, otherwise persist the resolved one
        conversationRef.element = account.db.conversationDao().findById(origin.convId)
            ?: resolved.also { account.db.conversationDao().upsert(it) }
    }
}
