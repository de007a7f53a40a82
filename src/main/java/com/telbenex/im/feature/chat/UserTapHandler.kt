/*
 * Opens the detail view for a tapped user id, ignoring taps on the signed-in user's own id.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.core.di.AppContainer

internal class UserTapHandler(
    private val onOpenUserDetail: (Long) -> Unit
) : (Long) -> Unit {
    override fun invoke(userId: Long) {
        if (userId != AppContainer.sessionManager.uid) {
            onOpenUserDetail(userId)
        }
    }
}
