/*
 * Routes a tapped user id to the matching moments page.
 */
package com.telbenex.im.feature.moments

internal class MomentsUserClickHandler(
    private val myUid: Long,
    private val mode: MomentsPageMode,
    private val onOpenMyMoments: () -> Unit,
    private val onOpenUserMoments: (Long, String) -> Unit,
    private val uiState: androidx.compose.runtime.State<com.telbenex.im.feature.moments.MomentsUiState>
) : (Long) -> Unit {
    override fun invoke(uid: Long) {
        // Own uid opens my moments except in Mine mode; others open their page except in Friend
        // mode; otherwise the tap is ignored.
        when {
            uid == myUid && mode != MomentsPageMode.Mine -> onOpenMyMoments()
            uid != myUid && mode != MomentsPageMode.Friend -> {
                // The name comes from the first loaded item with that userId, else a fixed
                // fallback.
                val fallbackName = uiState.value.items.firstOrNull { item -> item.userId == uid }?.name ?: "动态"
                onOpenUserMoments(uid, fallbackName)
            }
        }
    }
}
