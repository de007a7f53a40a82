package com.telbenex.im.data.repository

import com.google.gson.JsonObject
import com.telbenex.im.core.network.intOrZero
import com.telbenex.im.core.network.longOrZero
import com.telbenex.im.core.network.stringOrNull
import com.telbenex.im.data.local.entity.GroupEntity

class GroupRepository {

    // Returns null when the object carries no positive group id; a missing member count falls back to 1.
    private fun JsonObject.toGroupEntity(): GroupEntity? {
        // Several key spellings are accepted, so payloads that differ only in field naming map to
        // the same entity.
        val gid = longOrZero("groupId", "group_id", "id")
        if (gid <= 0L) return null
        return GroupEntity(
            gid,
            stringOrNull("name", "groupName", "group_name").orEmpty(),
            stringOrNull("avatar"),
            longOrZero("ownerId", "owner_id"),
            stringOrNull("notice", "announcement"),
            intOrZero("memberCount", "member_count", "memberNum").takeIf { it > 0 } ?: 1,
            longOrZero("createdAt", "created_at", "createTime"),
            longOrZero("updatedAt", "updated_at", "updateTime"),
            false
        )
    }

    data class GroupMuteState(
        val ownerId: Long,
        val groupId: Long,
        val muteAll: Boolean,
        val muteVersion: Long
    )
}
