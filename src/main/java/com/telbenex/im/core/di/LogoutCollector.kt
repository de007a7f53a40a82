/*
 * Collects login-state values; on false it closes the socket, cancels background refresh jobs,
 * clears notifications and ends any active call.
 */
package com.telbenex.im.core.di

import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.flow.FlowCollector

internal object LogoutCollector : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A true value does nothing; the logout steps run on each false value.
        if (!value) {
            AppContainer.wsClient.close()
            // A job reference that is null is skipped.
            AppContainer.chatSyncJob?.cancel()
            AppContainer.accountStateRefreshJob?.cancel()
            AppContainer.profileRefreshJob?.cancel()
            AppContainer.groupListRefreshJob?.cancel()
            // 退出登录时清除上一个账号的系统通知，并结束进行中的通话。
            NotificationManagerCompat.from(AppContainer.appContext).cancelAll()
            if (AppContainer.callManager.state.value.active) AppContainer.callManager.closeForLogout()
        }
    }
}
