/*
 * For each emitted list of local messages, builds a PinCollection from a fixed pins state object
 * and forwards it downstream. It keeps only pins whose message exists locally, is not deleted
 * after pending mutations are merged, and can still be pinned.
 */
package com.telbenex.im.data.repository

import com.google.gson.JsonObject
import com.telbenex.im.data.local.entity.MessageEntity
import com.telbenex.im.domain.model.PinCollection
import com.telbenex.im.domain.model.PinnedMessage
import com.telbenex.im.domain.model.canPin
import kotlinx.coroutines.flow.FlowCollector

internal class PinsFlowCollector(
    private val downstream: FlowCollector<PinCollection>,
    private val repository: ChatFeaturesRepository,
    private val state: JsonObject,
    private val type: String,
    private val conv: Long,
) : FlowCollector<List<MessageEntity>> {
    override suspend fun emit(value: List<MessageEntity>) {
        val account = repository.account()
        // Indexed by key; with duplicate keys, the last entity in the list wins.
        val local = value.associateBy { it.key }
        val items = state.objects("items").mapNotNull { node ->
            val payload = node.getAsJsonObject("message") ?: return@mapNotNull null
            val archived = archived(payload, type, conv)
            // Pins whose message is absent from the current local list are dropped, so a later
            // emission that includes the message brings them back.
            val base = local[archived.key] ?: return@mapNotNull null
            // Apply pending local mutations before deciding whether the message can still be shown as pinned.
            val merged = MessageMutationMerge.apply(account.db, base)
            if (merged.deleted || !merged.toDomain().canPin()) return@mapNotNull null
            PinnedMessage(
                node.number("id"),
                node.text("senderName"),
                node.number("pinnedAt"),
                merged.toDomain(),
                node.text("senderAvatar").ifBlank { null },
            )
        }
        // canManage is true only when present and true; a missing key gives false.
        downstream.emit(
            PinCollection(
                items,
                state.get("canManage")?.asBoolean == true,
                state.number("revision"),
            )
        )
    }
}
