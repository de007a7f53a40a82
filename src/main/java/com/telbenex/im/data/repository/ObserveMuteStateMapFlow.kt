/*
 * Turns a flow of mute-state maps into one group's mute-state flow. Each collection feeds the
 * source through ObserveMuteStateMapCollector, which picks out groupId and checks ownership
 * against repository's session.
 */
package com.telbenex.im.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveMuteStateMapFlow(
    private val flow: Flow<Map<Long, GroupRepository.GroupMuteState>>,
    private val groupId: Long,
    private val repository: GroupRepository
) : Flow<GroupRepository.GroupMuteState> {
    override suspend fun collect(collector: FlowCollector<GroupRepository.GroupMuteState>) {
        flow.collect(ObserveMuteStateMapCollector(collector, groupId, repository))
    }
}
