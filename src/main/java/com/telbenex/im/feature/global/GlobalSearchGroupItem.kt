package com.telbenex.im.feature.global

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telbenex.im.domain.model.Group
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The click lambda is remembered per scope, item and callback, so GroupRow receives the same
 * instance across recompositions until one of those changes.
 */
@Composable
internal fun LazyItemScope.GlobalSearchGroupItem(
    item: Group,
    scope: CoroutineScope,
    onOpenGroupChat: suspend (Long, String, String?) -> Unit,
) {
    // Opening a group chat is a suspending call, so it runs in the screen's scope.
    val openGroupChat: () -> Unit = remember(scope, item, onOpenGroupChat) {
        {
            scope.launch {
                onOpenGroupChat(item.groupId, item.name, item.avatar)
            }
        }
    }
    GroupRow(item, openGroupChat)
}
