package com.telbenex.im.data.repository

import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.data.local.entity.ConversationEntity
import com.telbenex.im.data.local.entity.FriendEntity
import com.telbenex.im.data.local.entity.GroupEntity
import com.telbenex.im.data.local.entity.GroupMemberEntity
import com.telbenex.im.data.local.entity.MessageEntity

internal suspend fun GeneralSettingsRepository.replaceBackupTables(
    messages: List<MessageEntity>,
    db: TelbenexDatabase,
    conversations: List<ConversationEntity>,
    friends: List<FriendEntity>,
    groups: List<GroupEntity>,
    members: List<GroupMemberEntity>,
) {
    // Merging runs before the tables are cleared, so it reads current rows. Equal timestamps fall
    // back to localSeq, and every localSeq is reset to 0 so each row gets a new one.
    val orderedMessages = messages
        .sortedWith(compareBy<MessageEntity> { it.timestamp }.thenBy { it.localSeq })
        .map { MessageMutationMerge.apply(db, it).copy(localSeq = 0L) }
    db.messageDao().clearAll()
    db.conversationDao().clearAll()
    db.friendDao().clearAll()
    db.groupDao().clearMembers()
    db.groupDao().clearGroups()
    db.conversationDao().upsertAll(conversations)
    db.messageDao().upsertAll(orderedMessages)
    // Previews are rebuilt only after conversations and messages are both written.
    conversations.forEach { conv ->
        MessageMutationMerge.preview(db, conv.convId, conv.ownerUid, true)
    }
    db.friendDao().upsertAll(friends)
    db.groupDao().upsertAll(groups)
    db.groupDao().upsertMembers(members)
}
