/*
 * Turns one page of saved items into domain messages, merging and storing each item's message
 * before refreshing the conversation preview.
 */
package com.telbenex.im.data.repository

import com.google.gson.JsonObject
import com.telbenex.im.data.local.entity.MessageEntity
import com.telbenex.im.domain.model.Message

/**
 * The preview runs once, after every item is upserted. Deleted messages are still stored but are
 * left out of the returned list.
 */
suspend fun savedPageMessages(
    page: JsonObject,
    account: ChatAccount,
    conv: Long,
): List<Message> {
    // Saved messages are stored as already read; each page item is {id, message}.
    return page.objects("items")
        .map { MessageMutationMerge.apply(account.db, archived(it.getAsJsonObject("message"), "PRIVATE", conv)) }
        .map { it.copy(status = "read").also { read -> account.db.messageDao().upsert(read) } }
        .also { MessageMutationMerge.preview(account.db, conv, account.uid, true) }
        .filterNot(MessageEntity::deleted)
        .map(MessageEntity::toDomain)
}
