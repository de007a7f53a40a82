package com.telbenex.im.data.repository

import androidx.room.withTransaction
import com.telbenex.im.core.network.TelbenexApi
import com.telbenex.im.core.network.intOrZero
import com.telbenex.im.core.network.longOrZero
import com.telbenex.im.core.network.stringOrNull
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.data.local.entity.GroupMemberEntity
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

class GroupRepository(
    private val api: TelbenexApi,
    private val databaseProvider: () -> TelbenexDatabase,
    private val sessionManager: SessionManager,
) {
    private val groupRevision = AtomicLong()

    private suspend fun refreshMembersCore(groupId: Long) {
        // Revision, uid and token are read before the request so the check after the fetch and
        // applyMemberRefresh can tell whether anything changed while it ran.
        val observedRevision = groupRevision.get(); val accountUid=sessionManager.getUid(); val accountToken=sessionManager.getToken()
        // With no signed-in account this returns without calling the server.
        if (accountUid <= 0L) return
        val response = read("members:$groupId") { api.groupMembers(groupId) }
        val body = response.body()
        if (!response.isSuccessful || body == null || !body.isSuccess()) throw IllegalStateException(body?.displayMessage ?: "群成员刷新失败，请稍后重试")
        // One member without a positive id rejects the whole response instead of applying a list
        // with gaps.
        val data = requireGroupArray(body.data, "群成员"); if (data.any { it.longOrZero("userId","user_id","memberId","member_id") <= 0L }) throw IllegalStateException("群成员数据异常，请稍后重试")
        val database = databaseProvider(); val groupDao = database.groupDao(); val protectedMembers = groupDao.listMembers(groupId).associateBy { it.userId }; val friendsByUser = database.friendDao().listAll().filter { it.ownerId == accountUid && !it.deleted }.associateBy { it.friendId }; val protectedAccounts = LinkedHashMap<Long, MemberAccountState>(); val members = mutableListOf<GroupMemberEntity>()
        // Account state comes from the payload, with the stored member and this account's
        // non-deleted friend record passed as fallbacks. Only states the payload gives explicitly
        // are kept in protectedAccounts.
        for (json in data) { val userId = json.longOrZero("userId","user_id","memberId","member_id"); if (userId <= 0L) continue; val localAccount=protectedMembers[userId]?.let { MemberAccountState(it.userStatus,it.userDeleted) }; val friendAccount=friendsByUser[userId]?.let { MemberAccountState(it.userStatus,it.userDeleted) }; val account=memberAccountState(json,localAccount,friendAccount); if (hasExplicitMemberAccountState(json)) protectedAccounts[userId]=account; members += GroupMemberEntity(groupId,userId,json.stringOrNull("nickname","name","displayName","display_name").orEmpty(),json.stringOrNull("avatar"),json.intOrZero("role"),groupMuteUntil(json.get("muteUntil") ?: json.get("mute_until")),json.longOrZero("joinedAt","joined_at","createTime","createdAt"),false,account.status,account.deleted,json.stringOrNull("publicNickname","public_nickname").orEmpty(),json.stringOrNull("username","account").orEmpty(),json.stringOrNull("remark").orEmpty()) }
        // Discard the loaded members if the signed-in account changed meanwhile.
        if (accountUid != sessionManager.getUid() || accountToken != sessionManager.getToken()) throw CancellationException("Session changed")
        // The refresh runs in one database transaction, so its writes commit together or not at
        // all.
        database.withTransaction { applyMemberRefresh(observedRevision,this,accountUid,accountToken,database,groupId,members,protectedAccounts) }
    }
}
