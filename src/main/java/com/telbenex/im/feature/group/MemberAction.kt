package com.telbenex.im.feature.group

import com.telbenex.im.domain.model.GroupMember

/**
 * SetAdmin's admin is true to grant admin rights, false to revoke them; Mute's muted likewise
 * mutes or unmutes.
 */
internal sealed class MemberAction {
    data class Kick(val member: GroupMember) : MemberAction()
    data class SetAdmin(val member: GroupMember, val admin: Boolean) : MemberAction()
    data class Mute(val member: GroupMember, val muted: Boolean) : MemberAction()
}
