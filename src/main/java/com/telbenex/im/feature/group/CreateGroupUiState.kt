/*
 * Immutable snapshot of the create-group form: name, chosen member ids, progress flag, created
 * group and message.
 */
package com.telbenex.im.feature.group

import com.telbenex.im.domain.model.Group

data class CreateGroupUiState(
    val groupName: String = "",
    val selectedIds: Set<Long> = emptySet(),
    val creating: Boolean = false,
    val createdGroup: Group? = null,
    val message: String? = null
)
