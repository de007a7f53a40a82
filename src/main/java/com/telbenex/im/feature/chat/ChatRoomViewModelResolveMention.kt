/*
 * Looks up the display name for an @mention and inserts it only while the session user is the same
 * and the input still equals draft.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.core.di.AppContainer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun ChatRoomViewModel.resolveMention(
    uid: Long,
    draft: String,
    insert: (String) -> Unit
) {
    val owner = AppContainer.sessionManager.uid
    try {
        // uid 为 -1 表示 @全体成员
        val displayName = if (uid == -1L) {
            "全体成员"
        } else {
            val detail = AppContainer.contactRepository.detail(uid).getOrThrow()
            // A mismatched id or a deleted user fails the check, and its message becomes the error
            // shown.
            check(detail.userId == uid && !detail.userDeleted) { "无法取得成员网名，请稍后重试" }
            detail.nickname.trim().ifBlank { detail.username.trim() }
                .ifBlank { "群成员" }
        }
        if (owner == AppContainer.sessionManager.uid && _state.value.input == draft) insert(displayName)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        // Errors are dropped when the session user changed during the lookup.
        if (owner == AppContainer.sessionManager.uid) {
            _state.update {
                it.copy(error = error.message ?: "无法取得成员网名，请稍后重试")
            }
        }
    }
}
