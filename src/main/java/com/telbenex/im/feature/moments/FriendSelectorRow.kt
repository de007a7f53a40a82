/*
 * Draws one selectable friend row in a lazy list, with an avatar, a display name and a checkbox,
 * tinted by whether the user's id is in the shared working set. The whole row is the toggle
 * target: tapping it runs a FriendToggleHandler callback that adds or removes the id. The write to
 * the MutableState recomposes every row that reads the set.
 */
package com.telbenex.im.feature.moments

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telbenex.im.domain.model.User
import com.telbenex.im.ui.components.TelbenexAvatar

@Composable
internal fun FriendSelectorRow(items: List<User>, working: MutableState<Set<Long>>, scope: LazyItemScope, index: Int) {
    // The index must be within items; an out-of-range index makes List.get throw.
    val user = items[index]
    // Selection is by userId, so two User entries with the same id share one checked state.
    val isChecked = working.value.contains(user.userId)
    // Remark first, then nickname, then username, else a generic label with the id
    val displayName =
        user.remark?.takeIf { it.isNotBlank() }
            ?: if (user.nickname.isNotBlank()) {
                user.nickname
            } else if (user.username.isNotBlank()) {
                user.username
            } else {
                "用户${user.userId}"
            }
    // The handler captures isChecked when it is built. Keying remember on isChecked rebuilds it
    // after each toggle, so the next tap flips the other way instead of repeating the stale add or
    // remove.
    val toggle = remember(working, isChecked, user) { FriendToggleHandler(isChecked, user, working) }
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(if (isChecked) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface)
                .toggleable(isChecked, role = Role.Checkbox, onValueChange = toggle)
                .heightIn(min = 64.dp)
                .padding(horizontal = 8.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TelbenexAvatar(
            user.avatar,
            Modifier.size(44.dp),
            displayName,
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the name whatever width is left after the avatar, spacer and checkbox,
        // and a long name is cut to one ellipsized line.
        Text(
            text = displayName,
            color =
                if (isChecked) {
                    MaterialTheme.colorScheme.onPrimaryContainer
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A null onCheckedChange leaves the checkbox display-only, so taps go to the row's
        // toggleable. The checkmark uses primaryContainer to contrast with the checked box colour.
        Checkbox(
            checked = isChecked,
            onCheckedChange = null,
            colors =
                CheckboxDefaults.colors(
                    checkedColor = MaterialTheme.colorScheme.onPrimaryContainer,
                    uncheckedColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    checkmarkColor = MaterialTheme.colorScheme.primaryContainer,
                ),
        )
    }
}
