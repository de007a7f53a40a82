/*
 * Maps each received group entity list to a domain group list of the same order and size, then
 * forwards it.
 */
package com.telbenex.im.data.repository

import com.telbenex.im.data.local.entity.GroupEntity
import com.telbenex.im.domain.model.Group

import kotlinx.coroutines.flow.FlowCollector

class ObserveGroupsMapCollector(private val collector: FlowCollector<List<Group>>) : FlowCollector<List<GroupEntity>> {
    override suspend fun emit(value: List<GroupEntity>) = collector.emit(value.map { it.toDomain() })
}
