/*
 * Refreshes the group list for one account and checks uid and token both before and after the
 * refresh. A mismatch throws CancellationException so the running coroutine stops.
 */
package com.telbenex.im.core.di

import java.util.concurrent.CancellationException

/** 刷新群列表前后都核对账号；若账号已变则让当前任务停止。 */
internal suspend fun refreshGroupsForOwner(owner: Long, token: String) {
    // 当前会话已不属于发起刷新的账号时中止
    fun checkOwner(expectedOwner: Long, expectedToken: String) {
        if (expectedOwner != AppContainer.sessionManager.uid || expectedToken != AppContainer.sessionManager.token) {
            throw CancellationException("Session changed")
        }
    }

    checkOwner(owner, token)
    // A false result throws IllegalStateException rather than cancelling.
    check(AppContainer.groupRepository.refreshGroups()) { "群列表刷新未成功" }
    checkOwner(owner, token)
}
