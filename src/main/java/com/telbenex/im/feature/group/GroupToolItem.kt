/*
 * Adds the tool row to a lazy list under a one-dp divider, passing groupId to the avatar-change
 * and group-manage callbacks.
 */
package com.telbenex.im.feature.group

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.GroupToolItem(
    isManager: Boolean,
    onChangeGroupAvatar: (Long) -> Unit,
    groupId: Long,
    onOpenGroupManage: (Long) -> Unit,
    showQr: MutableState<Boolean>,
) {
    GroupSectionSpacer(dividerHeight = 1.dp)
    // The QR action only sets the caller-owned showQr flag to true, and nothing in this function
    // sets it back.
    GroupToolRow(
        isManager = isManager,
        onGroupQr = { showQr.value = true },
        onChangeGroupAvatar = { onChangeGroupAvatar(groupId) },
        onOpenGroupManage = { onOpenGroupManage(groupId) },
    )
}
