/*
 * Marks the group and its member rows deleted, then removes the conversation whose id ConvIdUtil
 * derives from groupId.
 */
package com.telbenex.im.data.repository

import com.telbenex.im.core.conversation.ConvIdUtil
import com.telbenex.im.data.local.TelbenexDatabase

private suspend fun deleteGroupRecords(db: TelbenexDatabase, groupId: Long) {
    db.groupDao().markGroupDeleted(groupId)
    db.groupDao().markMembersDeleted(groupId)
    db.conversationDao().deleteById(ConvIdUtil.groupConvId(groupId))
}
