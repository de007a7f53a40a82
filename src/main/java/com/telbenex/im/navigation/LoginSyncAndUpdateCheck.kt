/*
 * Runs startup work inside a coroutine scope. When logged in, it syncs chat features and then
 * refreshes account states; after that, it asks for the latest update only if no required update
 * is already held.
 */
package com.telbenex.im.navigation

import androidx.compose.runtime.State
import com.telbenex.im.core.di.AppContainer
import kotlinx.coroutines.CoroutineScope

internal class LoginSyncAndUpdateCheck(
    private val loggedIn: State<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        if (loggedIn.value) {
            AppContainer.syncChatFeatures()
            AppContainer.refreshAccountStates()
        }
        val hasRequiredUpdate = AppContainer.updateRepository.requiredUpdate.value != null
        if (!hasRequiredUpdate) {
            // The check is not forced, so it runs only under the repository's own rules.
            AppContainer.updateRepository.checkLatest(force = false)
        }
    }
}
