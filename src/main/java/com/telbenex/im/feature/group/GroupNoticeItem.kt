/*
 * Adds the group notice row after a section spacer, and a tap sends groupId to the notice-edit
 * callback.
 */
package com.telbenex.im.feature.group

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.telbenex.im.domain.model.Group

@Composable
internal fun LazyItemScope.GroupNoticeItem(
    isManager: Boolean,
    onEditGroupNotice: (Long) -> Unit,
    groupId: Long,
    group: State<Group?>,
) {
    GroupSectionSpacer()
    // Shows an empty notice while the group is null or has none; the tap handler is passed whether
    // or not isManager is true.
    GroupNoticeCell(
        notice = group.value?.notice.orEmpty(),
        isManager = isManager,
        onClick = { onEditGroupNotice(groupId) },
    )
}
