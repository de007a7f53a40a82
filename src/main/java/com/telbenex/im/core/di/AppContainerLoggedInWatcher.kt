package com.telbenex.im.core.di

import com.telbenex.im.core.rtc.CallNotifications
import com.telbenex.im.data.local.TelbenexDatabase

/**
 * On logout the database is closed last, after socket, contacts, calls and notifications are torn
 * down.
 */
private suspend fun AppContainer.watchLoggedIn() {
    sessionManager.loggedIn.collect { isLoggedIn ->
        if (isLoggedIn) {
            ensureSocketStarted()
            conversationRepository.ensureDefaultSession()
            initialAccountRefresh()
        } else {
            activeDatabaseOwner = null
            wsClient.disconnect()
            contactRepository.clearSession()
            callManager.clearSession()
            CallNotifications.clear(appContext)
            TelbenexDatabase.close()
        }
    }
}
