/*
 * Converts each emitted group entity to its domain form before forwarding it, and forwards null as
 * null.
 */
package com.telbenex.im.data.repository

import com.telbenex.im.data.local.entity.GroupEntity
import com.telbenex.im.domain.model.Group

import kotlinx.coroutines.flow.FlowCollector

class ObserveGroupMapCollector(private val collector: FlowCollector<Group?>) : FlowCollector<GroupEntity?> {
    override suspend fun emit(value: GroupEntity?) = collector.emit(value?.toDomain())
}
