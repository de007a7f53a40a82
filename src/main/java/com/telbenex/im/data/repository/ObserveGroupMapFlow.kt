/*
 * Presents a nullable group entity flow as a nullable domain group flow. Conversion happens only
 * while collecting, through ObserveGroupMapCollector.
 */
package com.telbenex.im.data.repository

import com.telbenex.im.data.local.entity.GroupEntity
import com.telbenex.im.domain.model.Group

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveGroupMapFlow(private val flow: Flow<GroupEntity?>) : Flow<Group?> {
    override suspend fun collect(collector: FlowCollector<Group?>) {
        flow.collect(ObserveGroupMapCollector(collector))
    }
}
