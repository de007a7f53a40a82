/*
 * Lazily exposes a state flow as a draft flow: each collect subscribes to the source anew and
 * wraps the downstream collector in a DraftMapCollector.
 */
package com.telbenex.im.feature.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DraftMappedFlow(
    private val source: Flow<ChatRoomUiState>,
    private val viewModel: ChatRoomViewModel,
) : Flow<ChatDraft> {
    override suspend fun collect(collector: FlowCollector<ChatDraft>) {
        source.collect(DraftMapCollector(collector, viewModel))
    }
}
