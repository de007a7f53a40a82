/*
 * Pairs an optional friend or group with a vertical pixel offset, and derives the label shown for
 * that target.
 */
package com.telbenex.im.feature.contacts

import com.telbenex.im.domain.model.Group
import com.telbenex.im.domain.model.User
import com.telbenex.im.ui.components.pickerDisplayName

data class ContactMenuTarget(
    val friend: User? = null,
    val group: Group? = null,
    val topPx: Float = 80f,
) {
    /**
     * The friend's name is tried first; a missing or blank group name, or no target at all, falls
     * back to the fixed label.
     */
    val name: String
        get() = friend?.let { it.pickerDisplayName() }
            ?: group?.name?.ifBlank { "群聊" }
            ?: "群聊"
}
