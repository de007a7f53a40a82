/*
 * Turns a flow of local message lists into a flow of PinCollection values by passing each upstream
 * emission through a PinsFlowCollector.
 */
package com.telbenex.im.data.repository

import com.google.gson.JsonObject
import com.telbenex.im.data.local.entity.MessageEntity
import com.telbenex.im.domain.model.PinCollection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PinsFlow(
    private val upstream: Flow<List<MessageEntity>>,
    private val repository: ChatFeaturesRepository,
    private val state: JsonObject,
    private val type: String,
    private val conv: Long,
) : Flow<PinCollection> {
    /**
     * Nothing runs until collected, and each collector gets its own PinsFlowCollector over the
     * same captured state.
     */
    override suspend fun collect(collector: FlowCollector<PinCollection>) {
        upstream.collect(
            PinsFlowCollector(collector, repository, state, type, conv)
        )
    }
}
