// Stand-in for the Telbenex backend server (see StubBackend): friends (search, requests, list, detail, remark,
// delete, block list) with their WebSocket pushes, and the groups a group chat needs (create, list, info, members).
package com.telbenex.stub

internal class FriendRequest(val id: Long, val fromId: Long, val toId: Long, var content: String, var createdAt: Long) {
    /** 0 pending, 1 accepted, 2 rejected, as friend/request/handle sends them. */
    var status = 0
}

internal class StubGroup(val id: Long, var name: String, var avatar: String, var notice: String, var ownerId: Long, val createdAt: Long) {
    var updatedAt = createdAt
    var muteAll = false
    var muteVersion = 0L
    var dismissed = false
    val members = LinkedHashMap<Long, GroupMember>()
}

/** role: 2 owner, 1 admin, 0 member, as the app's group screens read it. */
internal class GroupMember(val uid: Long, var role: Int, val joinedAt: Long) {
    var muteUntil = 0L
    var nickname = ""
}

internal class Social(private val backend: StubBackend) {
    private val requests = LinkedHashMap<Long, FriendRequest>()
    val groups = LinkedHashMap<Long, StubGroup>()
    private var nextRequestId = 1L
    // Group ids stay clear of the private conversation ids (uid * 10^8 + uid) and of 999999, the notices chat.
    private var nextGroupId = 200_001L

    private val accounts get() = backend.accounts

    private fun befriend(a: StubUser, b: StubUser) {
        a.friends.getOrPut(b.id) { StubFriend(null, now()) }
        b.friends.getOrPut(a.id) { StubFriend(null, now()) }
    }

    private fun friendDto(user: StubUser, viewer: StubUser) = accounts.dto(user, viewer.id).apply {
        put("friendId", user.id)
        put("name", user.nickname)
        put("createdAt", viewer.friends[user.id]?.since)
        // The friendship's status, as the friend page reads it: 2 blocked by the viewer, else 1. The account
        // state travels in userStatus / userDeleted.
        put("status", if (user.id in viewer.blocked) 2 else 1)
    }

    /** A live group [uid] belongs to, else the refusal the app shows. */
    fun memberGroup(groupId: Long, uid: Long): StubGroup {
        val group = groups[groupId]?.takeIf { !it.dismissed } ?: refuse(404, "群聊不存在")
        if (uid !in group.members) refuse(403, "你不在该群聊中")
        return group
    }

    fun groupDto(group: StubGroup, viewer: Long) = mapOf(
        "groupId" to group.id,
        "name" to group.name,
        "avatar" to group.avatar,
        "ownerId" to group.ownerId,
        "notice" to group.notice,
        "memberCount" to group.members.size,
        "createdAt" to group.createdAt,
        "updatedAt" to group.updatedAt,
        "muteAll" to group.muteAll,
        "muteVersion" to group.muteVersion,
        "role" to group.members[viewer]?.role,
    )

    fun ids(csv: String?): List<Long> = csv.orEmpty().split(',').mapNotNull { it.trim().toLongOrNull() }.distinct()

    init {
        with(backend) {
            route("GET", "friend/search") { call ->
                val keyword = call.query("keyword")?.trim().orEmpty()
                if (keyword.isEmpty()) refuse(400, "请输入搜索内容")
                // Exact matches only, each kind as far as the account allows it (privacy settings).
                accounts.users.values.filter {
                    !it.deleted && it.id != call.uid && (
                        (it.allowPhoneSearch && it.phone == keyword) ||
                            (it.allowIdSearch && (it.username == keyword || it.id.toString() == keyword))
                        )
                }.map { accounts.dto(it, call.uid) }
            }
            route("POST", "friend/request/send") { call ->
                val me = call.me
                val to = accounts.user(call.long("toUserId"))
                if (to.id == me.id) refuse(400, "不能添加自己为好友")
                if (me.id in to.friends && to.id in me.friends) refuse(400, "对方已是你的好友")
                if (me.id in to.blocked) refuse(400, "对方拒绝接收你的好友请求")
                val content = call.field("content")?.trim()?.ifEmpty { null } ?: "请求添加你为好友"
                // A repeated request refreshes the pending one instead of adding another.
                val request = requests.values.firstOrNull { it.fromId == me.id && it.toId == to.id && it.status == 0 }
                    ?.apply { this.content = content; createdAt = now() }
                    ?: FriendRequest(nextRequestId++, me.id, to.id, content, now()).also { requests[it.id] = it }
                messaging.push(
                    to.id,
                    "FRIEND_REQUEST",
                    mapOf(
                        "requestId" to request.id,
                        "fromId" to me.id,
                        "fromName" to me.nickname,
                        "avatar" to me.avatar,
                        "content" to content,
                    ),
                )
                "好友请求已发送，等待对方通过。"
            }
            route("GET", "friend/request/received") { call ->
                requests.values.filter { it.toId == call.uid }.sortedByDescending { it.createdAt }.mapNotNull { request ->
                    val from = accounts.users[request.fromId] ?: return@mapNotNull null
                    mapOf(
                        "id" to request.id,
                        "fromId" to request.fromId,
                        "toId" to request.toId,
                        "content" to request.content,
                        "status" to request.status,
                        "nickname" to from.nickname,
                        "username" to from.username,
                        "avatar" to from.avatar,
                        "createdAt" to request.createdAt,
                        "userStatus" to if (from.deleted) 0 else 1,
                        "userDeleted" to if (from.deleted) 1 else 0,
                    )
                }
            }
            route("POST", "friend/request/handle") { call ->
                val request = requests[call.long("requestId")]?.takeIf { it.toId == call.uid } ?: refuse(404, "好友请求不存在")
                if (request.status != 0) refuse(400, "该请求已处理")
                when (call.long("status")) {
                    1L -> {
                        val from = accounts.user(request.fromId)
                        val me = call.me
                        befriend(from, me)
                        // Requests either way between the two are settled by this acceptance.
                        requests.values.filter { it.status == 0 && setOf(it.fromId, it.toId) == setOf(from.id, me.id) }
                            .forEach { it.status = 1 }
                        listOf(from to me, me to from).forEach { (to, friend) ->
                            messaging.push(
                                to.id,
                                "FRIEND_ACCEPTED",
                                mapOf("userId" to friend.id, "nickname" to friend.nickname, "avatar" to friend.avatar, "requestId" to request.id),
                            )
                        }
                        "已添加好友"
                    }
                    2L -> {
                        request.status = 2
                        "已拒绝"
                    }
                    else -> refuse(400, "参数错误")
                }
            }
            route("GET", "friend/list") { call ->
                val me = call.me
                me.friends.keys.mapNotNull { accounts.users[it] }.map { friendDto(it, me) }
            }
            route("GET", "friend/detail") { call ->
                val user = accounts.users[call.long("friendId")] ?: refuse(404, "用户不存在")
                if (user.deleted) refuse(410, "该用户已注销")
                friendDto(user, call.me)
            }
            route("POST", "friend/remark") { call ->
                val friend = call.me.friends[call.long("friendId")] ?: refuse(400, "对方不是你的好友")
                friend.remark = call.field("remark")?.trim()?.ifEmpty { null }
                "备注已更新"
            }
            route("POST", "friend/delete") { call ->
                val friendId = call.long("friendId")
                if (call.me.friends.remove(friendId) == null) refuse(400, "对方不是你的好友")
                accounts.users[friendId]?.friends?.remove(call.uid)
                messaging.push(friendId, "FRIEND_REMOVE", mapOf("actorUid" to call.uid))
                "已删除好友"
            }
            route("POST", "friend/block") { call ->
                val user = accounts.user(call.long("friendId"))
                if (user.id == call.uid) refuse(400, "不能将自己加入黑名单")
                if (call.me.blocked.add(user.id)) messaging.push(user.id, "FRIEND_BLOCKED", mapOf("actorUid" to call.uid))
                "已加入黑名单"
            }
            route("POST", "friend/unblock") { call ->
                if (!call.me.blocked.remove(call.long("friendId"))) refuse(400, "对方不在黑名单中")
                "已移出黑名单"
            }
            route("GET", "friend/block-list") { call ->
                val me = call.me
                me.blocked.mapNotNull { accounts.users[it] }.map { accounts.dto(it, me.id) }
            }

            route("POST", "group/create") { call ->
                val me = call.me
                val name = call.json.str("groupName")?.trim().orEmpty()
                if (name.isEmpty()) refuse(400, "请输入群名称")
                if (name.length > 25) refuse(400, "群名称最多 25 个字")
                val memberIds = ids(call.json.str("memberIds")).filter { it != me.id }
                if (memberIds.isEmpty()) refuse(400, "请选择群成员")
                memberIds.forEach { if (accounts.user(it).id !in me.friends) refuse(400, "只能邀请好友加入群聊") }
                val group = StubGroup(nextGroupId++, name, call.json.str("avatar").orEmpty(), call.json.str("notice").orEmpty(), me.id, now())
                group.members[me.id] = GroupMember(me.id, 2, group.createdAt)
                memberIds.forEach { group.members[it] = GroupMember(it, 0, group.createdAt) }
                groups[group.id] = group
                group.members.keys.forEach {
                    messaging.push(
                        it,
                        "GROUP_EVENT",
                        mapOf(
                            "event" to "GROUP_CREATED",
                            "groupId" to group.id,
                            "extra" to mapOf("name" to name, "nickname" to me.nickname, "operatorId" to me.id, "timestamp" to group.createdAt),
                        ),
                    )
                }
                groupDto(group, me.id)
            }
            route("GET", "group/list") { call ->
                groups.values.filter { !it.dismissed && call.uid in it.members }.map { groupDto(it, call.uid) }
            }
            route("GET", "group/info") { call -> groupDto(memberGroup(call.long("groupId"), call.uid), call.uid) }
            route("GET", "group/members") { call ->
                val group = memberGroup(call.long("groupId"), call.uid)
                group.members.values.mapNotNull { member ->
                    val user = accounts.users[member.uid] ?: return@mapNotNull null
                    accounts.dto(user, call.uid).apply {
                        put("nickname", member.nickname.ifBlank { user.nickname })
                        put("publicNickname", user.nickname)
                        put("role", member.role)
                        put("joinedAt", member.joinedAt)
                        put("muteUntil", member.muteUntil.takeIf { it > now() })
                    }
                }
            }
        }
    }
}
