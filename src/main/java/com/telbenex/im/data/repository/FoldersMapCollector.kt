/*
 * Turns each upstream value, a JSON string or null, into a list of ChatFolder built from its
 * folders array and passes that list to the wrapped collector.
 */
package com.telbenex.im.data.repository

import com.telbenex.im.domain.model.ChatFolder
import kotlinx.coroutines.flow.FlowCollector

class FoldersMapCollector<T>(
    private val collector: FlowCollector<List<ChatFolder>>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A non-String value fails this cast with an exception.
        this.didFoldersMap(value as String?)
    }

    private suspend fun didFoldersMap(json: String?) {
        collector.emit(jsonObject(json.orEmpty()).objects("folders").map { folder -> ChatFolder(
            id = folder.text("id"),
            name = folder.text("name"),
            version = folder.number("version"),
            conversationIds = folder.getAsJsonArray("conversationIds")?.map { it.asLong }.orEmpty()
        ) })
    }
}
