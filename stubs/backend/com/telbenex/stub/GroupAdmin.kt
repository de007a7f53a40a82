// Stand-in for the Telbenex backend server (see StubBackend): group management. Profile and notice updates,
// invites, kicks, quitting, dissolving, ownership transfer, admins, member and whole-group mutes and the group QR
// token, each checked against the caller's role (2 owner, 1 admin, 0 member) the way the app's group screens
// offer them, and each told to the members as the GROUP_EVENT sub-type GroupRepository.handleGroupEvent reads.
package com.telbenex.stub

internal class GroupAdmin(private val backend: StubBackend) {
    private val social get() = backend.social
    /** groupId → the join token its QR code shows and until when; asked again, the same token is shown. */
    private val qrTokens = HashMap<Long, Pair<String, Long>>()

    /** Tells [to] (by default every member) what [operator] did; extra carries the fields the app reads. */
    private fun event(group: StubGroup, event: String, operator: StubUser, extra: Map<String, Any?> = emptyMap(), to: Collection<Long> = group.members.keys) {
        group.updatedAt = now()
        val data = mapOf(
            "event" to event,
            "groupId" to group.id,
            "extra" to mapOf("operatorId" to operator.id, "nickname" to operator.nickname, "timestamp" to group.updatedAt) + extra,
        )
        to.toList().forEach { backend.messaging.push(it, "GROUP_EVENT", data) }
    }

    /** The caller's group and membership, refused unless its role reaches [role]. */
    private fun role(groupId: Long, call: Call, role: Int): Pair<StubGroup, GroupMember> {
        val group = social.memberGroup(groupId, call.uid)
        val me = group.members.getValue(call.uid)
        if (me.role < role) refuse(403, if (role == 2) "只有群主可以进行此操作" else "只有群主或管理员可以进行此操作")
        return group to me
    }

    /** A member [actor] may kick or mute: never oneself or the owner, and an admin only plain members. */
    private fun target(group: StubGroup, actor: GroupMember, uid: Long): GroupMember {
        val member = group.members[uid] ?: refuse(404, "该用户不在群聊中")
        if (uid == actor.uid || member.role == 2 || (member.role == 1 && actor.role != 2)) refuse(403, "无权对该成员进行此操作")
        return member
    }

    init {
        with(backend) {
            route("POST", "group/update") { call ->
                val body = call.json
                val (group) = role(body.lng("groupId"), call, 1)
                val name = body.str("name")?.trim()
                val avatar = body.str("avatar")?.trim()
                val notice = body.str("notice")
                if (name != null && name.isEmpty()) refuse(400, "请输入群名称")
                if (name != null && name.length > 25) refuse(400, "群名称最多 25 个字")
                if (avatar != null && !avatar.startsWith("https://")) refuse(400, "群头像地址无效")
                if (notice != null && notice.length > 1000) refuse(400, "群公告最多 1000 个字")
                if (name == null && avatar == null && notice == null) refuse(400, "没有要修改的内容")
                if (name != null && name != group.name) {
                    group.name = name
                    event(group, "NAME_UPDATE", call.me, mapOf("name" to name))
                }
                if (avatar != null && avatar != group.avatar) {
                    group.avatar = avatar
                    event(group, "AVATAR_UPDATE", call.me, mapOf("avatar" to avatar))
                }
                if (notice != null && notice != group.notice) {
                    group.notice = notice
                    event(group, "NOTICE_UPDATE", call.me, mapOf("notice" to notice))
                }
                "群资料已更新"
            }
            route("POST", "group/invite") { call ->
                val group = social.memberGroup(call.long("groupId"), call.uid)
                val invitees = social.ids(call.field("inviteeIds")).filter { it !in group.members }
                if (invitees.isEmpty()) refuse(400, "所选好友已在群聊中")
                invitees.forEach { if (accounts.user(it).id !in call.me.friends) refuse(400, "只能邀请好友加入群聊") }
                invitees.forEach { group.members[it] = GroupMember(it, 0, now()) }
                event(group, "ADD_MEMBER", call.me, mapOf("inviterId" to call.uid, "inviterName" to call.me.nickname, "memberIds" to invitees))
                "已邀请 ${invitees.size} 位好友加入群聊"
            }
            route("POST", "group/kick") { call ->
                val (group, me) = role(call.long("groupId"), call, 1)
                val kicked = social.ids(call.field("memberIds")).onEach { target(group, me, it) }
                if (kicked.isEmpty()) refuse(400, "请选择成员")
                // The removed members hear it too: their app drops the group's messages.
                val everyone = group.members.keys.toList()
                kicked.forEach { group.members.remove(it) }
                event(group, "REMOVE_MEMBER", call.me, mapOf("removedMembers" to kicked, "kickedId" to kicked.singleOrNull()), everyone)
                "已移出 ${kicked.size} 位成员"
            }
            route("POST", "group/quit") { call ->
                val group = social.memberGroup(call.long("groupId"), call.uid)
                if (group.members.getValue(call.uid).role == 2) refuse(400, "群主请先转让群主或解散群聊")
                group.members.remove(call.uid)
                event(group, "MEMBER_QUIT", call.me, mapOf("userId" to call.uid))
                "已退出群聊"
            }
            route("POST", "group/dissolve") { call ->
                val (group) = role(call.long("groupId"), call, 2)
                group.dismissed = true
                event(group, "GROUP_DISBAND", call.me)
                "群聊已解散"
            }
            route("POST", "group/transfer") { call ->
                val (group, me) = role(call.long("groupId"), call, 2)
                val next = group.members[call.long("newOwnerId")]?.takeIf { it.uid != call.uid } ?: refuse(400, "请选择群成员作为新群主")
                next.role = 2
                me.role = 0
                group.ownerId = next.uid
                event(group, "TRANSFER_OWNER", call.me, mapOf("oldOwnerId" to call.uid, "newOwnerId" to next.uid))
                "群主已转让"
            }
            route("POST", "group/add-admin") { call ->
                val (group, me) = role(call.long("groupId"), call, 2)
                val members = social.ids(call.field("memberIds")).map { target(group, me, it) }.filter { it.role == 0 }
                if (members.isEmpty()) refuse(400, "请选择要设为管理员的成员")
                members.forEach { it.role = 1 }
                event(group, "SET_ADMIN", call.me, mapOf("memberIds" to members.map { it.uid }))
                "已设为管理员"
            }
            route("POST", "group/remove-admin") { call ->
                val (group) = role(call.long("groupId"), call, 2)
                val member = group.members[call.long("memberId")]?.takeIf { it.role == 1 } ?: refuse(400, "该成员不是管理员")
                member.role = 0
                event(group, "REMOVE_ADMIN", call.me, mapOf("memberId" to member.uid))
                "已取消管理员"
            }
            route("POST", "group/mute") { call ->
                val (group, me) = role(call.long("groupId"), call, 1)
                val member = target(group, me, call.long("memberId"))
                val minutes = call.long("minutes")
                if (minutes !in 1..43_200) refuse(400, "禁言时长需在 1 分钟到 30 天之间")
                member.muteUntil = now() + minutes * 60_000L
                event(group, "MUTE_MEMBER", call.me, mapOf("memberId" to member.uid, "minutes" to minutes, "muteUntil" to member.muteUntil))
                "已禁言"
            }
            route("POST", "group/unmute") { call ->
                val (group, me) = role(call.long("groupId"), call, 1)
                val member = target(group, me, call.long("memberId"))
                member.muteUntil = 0L
                event(group, "UNMUTE_MEMBER", call.me, mapOf("memberId" to member.uid))
                "已解除禁言"
            }
            route("POST", "group/mute-all") { call ->
                val (group) = role(call.long("groupId"), call, 1)
                val enabled = when (call.field("enabled")) {
                    "true" -> true
                    "false" -> false
                    else -> refuse(400, "参数错误")
                }
                if (enabled != group.muteAll) {
                    group.muteAll = enabled
                    group.muteVersion++
                    event(group, "SET_MUTE_ALL", call.me, mapOf("muteAll" to enabled, "muteVersion" to group.muteVersion))
                }
                mapOf("muteAll" to group.muteAll, "muteVersion" to group.muteVersion)
            }
            route("GET", "group/qrcode-token") { call ->
                val group = social.memberGroup(call.long("groupId"), call.uid)
                val (token, expiresAt) = qrTokens[group.id]?.takeIf { it.second > now() }
                    ?: (ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) } to now() + 7 * 86_400_000L)
                        .also { qrTokens[group.id] = it }
                mapOf("groupId" to group.id, "token" to token, "expiresAt" to expiresAt)
            }
        }
    }
}
