package com.telbenex.im.core.di

import java.util.concurrent.CancellationException

internal suspend fun AppContainer.refreshProfileForSession(owner: Long, token: String) {
    checkRefreshOwner(owner, token)
    profileRepository.refreshProfile().getOrThrow()
    // Checked again after the network call, so a result arriving for a replaced session aborts.
    checkRefreshOwner(owner, token)
}

// Aborts the refresh once the signed-in session no longer matches the one it started for.
private fun AppContainer.checkRefreshOwner(owner: Long, token: String) {
    if (owner != sessionManager.uid || token != sessionManager.token) {
        throw CancellationException("Session changed")
    }
}
