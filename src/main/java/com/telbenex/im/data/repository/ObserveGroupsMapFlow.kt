/*
 * Presents a flow of group entity lists as a flow of domain group lists. Each collect subscribes
 * to the source through ObserveGroupsMapCollector.
 */
package com.telbenex.im.data.repository

import com.telbenex.im.data.local.entity.GroupEntity
import com.telbenex.im.domain.model.Group

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveGroupsMapFlow(private val flow: Flow<List<GroupEntity>>) : Flow<List<Group>> {
    override suspend fun collect(collector: FlowCollector<List<Group>>) {
        flow.collect(ObserveGroupsMapCollector(collector))
    }
}
