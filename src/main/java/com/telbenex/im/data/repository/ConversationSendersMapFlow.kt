/*
 * Presents a flow of member entity lists as a flow of domain members. Each collect call collects
 * the source flow through a new ConversationSendersMapCollector.
 */
package com.telbenex.im.data.repository

import com.telbenex.im.data.local.entity.GroupMemberEntity
import com.telbenex.im.domain.model.GroupMember

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConversationSendersMapFlow(private val flow: Flow<List<GroupMemberEntity>>) : Flow<List<GroupMember>> {
    override suspend fun collect(collector: FlowCollector<List<GroupMember>>) {
        flow.collect(ConversationSendersMapCollector(collector))
    }
}
