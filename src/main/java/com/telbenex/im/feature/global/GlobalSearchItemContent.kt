/*
 * Renders the user at a given list index as a friend row whose open callback carries that user's
 * id.
 */
package com.telbenex.im.feature.global

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telbenex.im.domain.model.User

internal class GlobalSearchItemContent(
    private val items: List<User>,
    private val onOpenFriend: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items; an out-of-range index throws.
        val user = items[index]
        // Keyed on callback and user, so a changed user rebuilds the lambda.
        val onOpen = remember(onOpenFriend, user) {
            { onOpenFriend(user.userId) }
        }
        FriendRow(user = user, onOpenFriend = onOpen)
    }
}
