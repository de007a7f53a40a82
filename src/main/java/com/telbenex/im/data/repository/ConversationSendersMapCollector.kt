package com.telbenex.im.data.repository

import com.telbenex.im.data.local.entity.GroupMemberEntity
import com.telbenex.im.domain.model.GroupMember

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each upstream list to domain members, keeping order; an empty list emits empty.
 */
class ConversationSendersMapCollector(private val collector: FlowCollector<List<GroupMember>>) : FlowCollector<List<GroupMemberEntity>> {
    override suspend fun emit(value: List<GroupMemberEntity>) = collector.emit(value.map { it.toDomain() })
}
