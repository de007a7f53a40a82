package com.telbenex.im.core.di

/**
 * Called each time the session flow reports logged in.
 */
private suspend fun AppContainer.initialAccountRefresh() {
    refreshAccountDataInBackground()
}
