/*
 * Adds the group-name row after a section spacer; only managers get a handler that edits the name
 * for groupId.
 */
package com.telbenex.im.feature.group

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.GroupNameItem(
    title: String,
    isManager: Boolean,
    onEditGroupName: (Long) -> Unit,
    groupId: Long,
) {
    GroupSectionSpacer()
    GroupNameCell(
        title = title,
        isManager = isManager,
        onClick = if (isManager) {
            { onEditGroupName(groupId) }
        } else {
            // For non-managers null is passed in place of a tap handler.
            null
        },
    )
}
