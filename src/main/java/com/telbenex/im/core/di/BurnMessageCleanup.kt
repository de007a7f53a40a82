/*
 * Drives burn-message cleanup from session state: each distinct uid, 0 when logged out, cancels
 * the previous watcher and starts a new one.
 */
package com.telbenex.im.core.di

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

suspend fun runBurnMessageCleanup() {
    // 登录状态或账号变化时重新启动阅后即焚清理。
    combine(AppContainer.sessionManager.loggedIn, AppContainer.sessionManager.profile, ::combineLoggedInUid)
        .distinctUntilChanged()
        .collectLatest(::watchBurnDeadlinesForever)
}
