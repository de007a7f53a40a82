package com.telbenex.im.core.di

import java.util.concurrent.CancellationException

private suspend fun AppContainer.refreshFriendsForSession(owner: Long, token: String) {
    if (owner != sessionManager.uid || token != sessionManager.token) {
        throw CancellationException("Session changed")
    }
    refreshSafetyNotices()
    // A false result throws IllegalStateException, unlike the cancellation above.
    check(contactRepository.refreshFriends()) { "好友状态刷新未成功" }
}
