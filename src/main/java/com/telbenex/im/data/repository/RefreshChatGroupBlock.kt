/*
 * Reloads one group's info and then its members, for the session the caller started in.
 */
package com.telbenex.im.data.repository

import java.util.concurrent.CancellationException

suspend fun GroupRepository.refreshChatGroupBlock(owner: Long, token: String, groupId: Long) {
    // A uid or token mismatch throws CancellationException, so neither refresh runs.
    if (owner != sessionManager.uid || token != sessionManager.token) throw CancellationException("Session changed")
    refreshGroupInfo(groupId)
    refreshMembers(groupId)
}
