/*
 * Reconciles message mutations, then refreshes folders and saved messages, in that order, for one
 * account. It cancels if the session's uid or token differ at the start or at the end.
 */
package com.telbenex.im.core.di

import java.util.concurrent.CancellationException

/** 同步消息变更、文件夹和已保存消息；前后都核对会话是否仍属于同一账号。 */
internal suspend fun syncChatFeaturesFor(owner: Long, token: String, force: Boolean) {
    if (owner != AppContainer.sessionManager.uid || token != AppContainer.sessionManager.token) {
        throw CancellationException("Session changed")
    }
    AppContainer.messageMutations.reconcile(force)
    AppContainer.chatFeatures.refreshFolders()
    AppContainer.chatFeatures.refreshSaved()
    // This second check is needed because the session can switch while the calls above suspend.
    if (owner != AppContainer.sessionManager.uid || token != AppContainer.sessionManager.token) {
        throw CancellationException("Session changed")
    }
}
