package com.telbenex.im.core.di

import com.telbenex.im.core.log.AppFileLogger
import com.telbenex.im.data.local.TelbenexDatabase

private suspend fun AppContainer.validateDatabaseOnStartup() {
    // If reading all conversations fails, the user is logged out and the database is closed.
    val validation = runCatching { database().conversationDao().listAll() }
    if (validation.isSuccess) {
        refreshProfileAndGroups()
        refreshAccountStates()
        return
    }
    AppFileLogger.w("Database", "startup validation failed", validation.exceptionOrNull())
    authRepository.logout()
    TelbenexDatabase.close()
}
