/*
 * Builds the Compose pieces of a forward-target picker: a tab row for recent chats, friends and
 * groups with per-tab counts, a list of targets, the row drawn for each target, and a bottom bar
 * that confirms the choice. None of these composables hold selection state. The caller passes in
 * the set of selected keys and receives clicks through callbacks, and each row decides its
 * highlight and tick by looking up the target's key in that set. The bottom bar only reads a count
 * and the sending and disabled flags, so the caller must keep those in step with the key set.
 */
package com.telbenex.im.feature.chat.forward

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telbenex.im.feature.chat.MessageSelectTick
import com.telbenex.im.ui.components.AccountStatusName
import com.telbenex.im.ui.components.EmptyState
import com.telbenex.im.ui.components.IndexedContactList
import com.telbenex.im.ui.components.SavedMessagesAvatar
import com.telbenex.im.ui.components.TelbenexAvatar
import com.telbenex.im.ui.theme.telegramBlue

/**
 * Tab order follows the declaration order of ForwardTargetTab entries. Each label shows its count
 * in parentheses only when the count is above zero; for example, a count of 3 appends "(3)" and a
 * count of 0 shows the bare label. Selection is reported through onTabSelected and is not stored
 * here.
 */
@Composable
fun ForwardTargetTabRow(
    selectedTab: ForwardTargetTab,
    recentCount: Int,
    friendCount: Int,
    groupCount: Int,
    onTabSelected: (ForwardTargetTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    val tabs = ForwardTargetTab.entries
    TabRow(
        selectedTabIndex = tabs.indexOf(selectedTab),
        modifier = modifier.fillMaxWidth(),
        containerColor = MaterialTheme.colorScheme.surface,
        contentColor = telegramBlue,
        indicator = { tabPositions ->
            if (tabPositions.isNotEmpty()) {
                // Guarded by isNotEmpty because tabPositions can be empty before the tabs are
                // measured. The index used here is the same one passed as selectedTabIndex, so the
                // indicator and the selected tab stay aligned.
                TabRowDefaults.SecondaryIndicator(
                    modifier = Modifier.tabIndicatorOffset(tabPositions[tabs.indexOf(selectedTab)]),
                    height = 2.dp,
                    color = telegramBlue,
                )
            }
        },
        divider = {},
    ) {
        tabs.forEach { tab ->
            val count = when (tab) {
                ForwardTargetTab.Recent -> recentCount
                ForwardTargetTab.Friends -> friendCount
                ForwardTargetTab.Groups -> groupCount
            }
            Tab(
                selected = selectedTab == tab,
                onClick = { onTabSelected(tab) },
                text = {
                    Text(
                        text = if (count > 0) "${tab.label}($count)" else tab.label,
                        fontSize = 14.sp,
                        fontWeight = if (selectedTab == tab) FontWeight.SemiBold else FontWeight.Normal,
                    )
                },
            )
        }
    }
}

/**
 * Three paths: an empty list shows EmptyState and returns early; indexed = true delegates to
 * IndexedContactList sorted by title; otherwise a plain LazyColumn with dividers is used. In every
 * path a row is marked selected when its key is in selectedKeys.
 */
@Composable
fun ForwardTargetList(
    targets: List<ForwardTargetUi>,
    selectedKeys: Set<String>,
    showCheckbox: Boolean,
    enabled: Boolean,
    emptyText: String,
    onTargetClick: (ForwardTargetUi) -> Unit,
    modifier: Modifier = Modifier,
    indexed: Boolean = false,
) {
    if (targets.isEmpty()) {
        EmptyState(emptyText, modifier)
        return
    }
    if (indexed) {
        IndexedContactList(
            items = targets,
            nameSelector = { it.title },
            modifier = modifier,
            emptyText = emptyText,
        ) { target, _ ->
            ForwardTargetRow(
                target = target,
                selected = target.key in selectedKeys,
                showCheckbox = showCheckbox,
                enabled = enabled,
                onClick = { onTargetClick(target) },
            )
        }
        // Without this return, the plain list below would also be composed under the indexed one.
        return
    }
    LazyColumn(modifier = modifier) {
        // Items are keyed by target key, and LazyColumn rejects duplicate keys. Targets passed in
        // must therefore have distinct keys.
        items(targets, key = { it.key }) { ui ->
            ForwardTargetRow(
                target = ui,
                selected = ui.key in selectedKeys,
                showCheckbox = showCheckbox,
                enabled = enabled,
                onClick = { onTargetClick(ui) },
            )
            HorizontalDivider(
                modifier = Modifier.padding(start = 56.dp),
                thickness = 0.5.dp,
                color = MaterialTheme.colorScheme.outlineVariant,
            )
        }
    }
}

/**
 * Both the row click and the tick click are ignored when enabled is false. The tinted background
 * appears only when the row is selected and checkboxes are shown, so single-pick mode never
 * highlights a row.
 */
@Composable
fun ForwardTargetRow(
    target: ForwardTargetUi,
    selected: Boolean,
    showCheckbox: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val background = if (selected && showCheckbox) {
        MaterialTheme.colorScheme.primary.copy(alpha = 0.16f)
    } else {
        MaterialTheme.colorScheme.surface
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(background)
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (target.isSavedMessages) {
            SavedMessagesAvatar(Modifier.size(40.dp))
        } else {
            TelbenexAvatar(
                target.avatar,
                Modifier.size(40.dp),
                target.title,
            )
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            AccountStatusName(
                text = target.title,
                tag = target.accountStatusLabel.takeIf { !target.isGroup && !target.isSavedMessages },
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = if (target.isSavedMessages) "收藏" else if (target.isGroup) "群聊" else "好友",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (showCheckbox) {
            // Applies the same enabled check as the row's clickable modifier, so tapping the tick
            // cannot select a disabled row.
            MessageSelectTick(selected = selected, onClick = { if (enabled) onClick() })
        }
    }
}
@Composable
fun ForwardSelectionBottomBar(
    selectedCount: Int,
    sending: Boolean,
    onSend: () -> Unit,
    disabled: Boolean = false,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .navigationBarsPadding(),
    ) {
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant, thickness = 0.5.dp)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = if (selectedCount == 0) "请选择目标" else "已选择 $selectedCount 个",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Sending requires at least one target, no send in progress, and no external disable.
            // For example, 3 selected while sending is true gives false, and the button stays
            // disabled until the caller clears sending.
            val canSend = selectedCount > 0 && !sending && !disabled
            Button(
                onClick = onSend,
                modifier = Modifier.height(34.dp),
                enabled = canSend,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160)),
            ) {
                Text(
                    text = "确定",
                    fontSize = 13.sp,
                    maxLines = 1,
                )
            }
        }
    }
}
