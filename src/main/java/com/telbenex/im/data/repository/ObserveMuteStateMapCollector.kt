/*
 * Reduces each emitted map of mute states, keyed by group id, to one state for groupId and
 * forwards exactly one value per map.
 */
package com.telbenex.im.data.repository

import kotlinx.coroutines.flow.FlowCollector

class ObserveMuteStateMapCollector(
    private val collector: FlowCollector<GroupRepository.GroupMuteState>,
    private val groupId: Long,
    private val repository: GroupRepository
) : FlowCollector<Map<Long, GroupRepository.GroupMuteState>> {
    override suspend fun emit(value: Map<Long, GroupRepository.GroupMuteState>) {
        val state = value[groupId]
        // The uid is read again on every emission, so the next map after a session change is
        // checked against the new account.
        val currentUid = repository.sessionManager.getUid()
        // A state stored for another account is replaced by an unmuted default.
        collector.emit(
            if (state != null && state.ownerId == currentUid) {
                state
            } else {
                // A missing key gets the same default, for example groupId 7 absent from the map
                // yields unmuted with 0L.
                GroupRepository.GroupMuteState(currentUid, groupId, false, 0L)
            }
        )
    }
}
