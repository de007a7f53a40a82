/*
 * Runs the core group refresh under groupListMutex, after checking that the session and the group
 * revision are unchanged.
 */
package com.telbenex.im.data.repository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.withLock

suspend fun GroupRepository.refreshGroupsResult(
    owner: Long,
    token: String,
    revision: Long
): Boolean = groupListMutex.withLock {
    // 会话已切换（uid/token 变化）时放弃刷新，避免把旧数据写入新会话
    if (owner != sessionManager.uid || token != sessionManager.token) throw CancellationException("Session changed")
    // 群版本已变更时不再刷新，返回 false
    if (revision != groupRevision.get()) return@withLock false
    // The Boolean this returns becomes the function's result.
    refreshGroupsCore()
}
