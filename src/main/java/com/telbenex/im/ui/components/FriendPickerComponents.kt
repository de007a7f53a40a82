/*
 * Builds the parts of friend-picker and friend-search screens. Selection lives with the caller:
 * the list and the search row receive the selected ids or users and report taps only as user ids
 * through onToggle and onRemoveUser, changing nothing themselves. PickerSelectionStyle sets the
 * colour of the selection marks. WeChatPickerActionButton is the confirm button, and the search
 * bar, hint row and result row make up the search screen, the result row reusing TelbenexListRow.
 */
package com.telbenex.im.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telbenex.im.domain.model.User

/** Check marks picked members for adding; Remove marks them in the error colour. */
enum class PickerSelectionStyle { Check, Remove }

/**
 * A fixed 32 dp high button that can show a small spinner before its label.
 */
@Composable
fun WeChatPickerActionButton(
    text: String,
    enabled: Boolean,
    loading: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    destructive: Boolean = false,
) {
    // While loading is true the button stays disabled even if enabled is true, so it cannot be
    // pressed twice during the work.
    Button(
        onClick = onClick,
        modifier = modifier.height(32.dp),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(6.dp),
        colors = if (destructive) {
            // Destructive changes only the container to the error colour; the content colour keeps
            // its default.
            ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
        } else {
            ButtonDefaults.buttonColors()
        },
        contentPadding = PaddingValues(horizontal = 12.dp),
    ) {
        // The spinner takes the button's current content colour, so it matches the label in both
        // enabled and disabled states.
        if (loading) {
            CircularProgressIndicator(Modifier.size(14.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
            Spacer(Modifier.width(6.dp))
        }
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}

/** The users under a letter index, each row toggling its user's id in the selection. */
@Composable
fun IndexedSelectableUserList(
    users: List<User>,
    selectedIds: Set<Long>,
    onToggle: (Long) -> Unit,
    modifier: Modifier = Modifier,
    emptyText: String? = null,
    selectionStyle: PickerSelectionStyle = PickerSelectionStyle.Check,
    enabled: Boolean = true,
) {
    // Each user is shown under pickerDisplayName(), and that same name is handed back to the row
    // lambda for the avatar and label.
    IndexedContactList(
        items = users,
        nameSelector = { it.pickerDisplayName() },
        modifier = modifier,
        emptyText = emptyText,
    ) { user, name ->
        val selected = user.userId in selectedIds
        // Selected rows are marked in the error colour under Remove and in primary under Check;
        // unselected rows always use the outline colour.
        val markColor = if (selectionStyle == PickerSelectionStyle.Remove) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
        // With enabled false, taps are ignored but the rows still show their current marks.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .clickable(enabled = enabled) { onToggle(user.userId) }
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Icon and spoken description both follow the selected state.
            Icon(
                if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                contentDescription = if (selected) "已选择" else "未选择",
                tint = if (selected) markColor else MaterialTheme.colorScheme.outline,
            )
            Spacer(Modifier.width(12.dp))
            TelbenexAvatar(user.avatar, Modifier.size(40.dp), name)
            Spacer(Modifier.width(12.dp))
            // The tag beside the name is the user's accountStatusLabel.
            AccountStatusName(text = name, tag = user.accountStatusLabel, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

/** The picked users as avatars (a tap drops one) before the search field. */
@Composable
fun FriendPickerSearchRow(
    keyword: String,
    onKeywordChange: (String) -> Unit,
    selectedUsers: List<User>,
    onRemoveUser: (Long) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar strip is only composed while at least one user is picked.
        if (selectedUsers.isNotEmpty()) {
            // With fill false the strip is capped at its weighted share of the width but may be
            // narrower; the search field, weighted with fill, always gets its full share.
            LazyRow(Modifier.weight(1f, fill = false)) {
                // Keying by userId keeps each avatar tied to its user when one in the middle is
                // removed; duplicate userIds in selectedUsers would make the lazy list throw.
                items(selectedUsers, key = { it.userId }) { user ->
                    TelbenexAvatar(
                        user.avatar,
                        Modifier.padding(end = 6.dp).size(32.dp).clickable { onRemoveUser(user.userId) },
                        user.pickerDisplayName(),
                    )
                }
            }
        }
        TelbenexSearchField(keyword, onKeywordChange, Modifier.weight(1f))
    }
}

@Composable
fun PlainPickerNameField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
) {
    // Surface colour in both focus states and transparent indicators make the field blend into its
    // row with no underline.
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder) },
        singleLine = true,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = MaterialTheme.colorScheme.surface,
            unfocusedContainerColor = MaterialTheme.colorScheme.surface,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
        ),
    )
}

/** The search field with a cancel button that leaves the screen. */
@Composable
fun FriendSearchInlineTopBar(
    keyword: String,
    onKeywordChange: (String) -> Unit,
    onBack: () -> Unit,
    onSearch: () -> Unit,
) {
    // statusBarsPadding comes before the padding, so the bar starts below the status bar; no end
    // padding is set.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .statusBarsPadding()
            .padding(start = 12.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The keyboard search action calls onSearch; the placeholder text is fixed here.
        TelbenexSearchField(keyword, onKeywordChange, Modifier.weight(1f), placeholder = "账号/手机号", onSearch = onSearch)
        // A tap on the button calls onBack; its content is FriendPickerComponentsLambda1.
        TextButton(onClick = onBack, content = FriendPickerComponentsLambda1)
    }
}

@Composable
fun FriendSearchHintRow(hint: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first and clickable comes before padding, so the padding also
    // takes the tap.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.primary),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Search, contentDescription = null, tint = Color.White)
        }
        Spacer(Modifier.width(12.dp))
        // The hint follows a fixed prefix; an empty hint still shows the row with the prefix
        // alone.
        Text("搜索：$hint", style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
fun FriendSearchResultRow(user: User, onClick: () -> Unit) {
    // The username is the grey line; the clickable modifier wraps ContactRowContent's background
    // and padding, so the whole row takes the tap.
    TelbenexListRow(
        avatar = user.avatar,
        title = user.pickerDisplayName(),
        subtitle = user.username,
        modifier = Modifier.clickable(onClick = onClick),
    )
}
