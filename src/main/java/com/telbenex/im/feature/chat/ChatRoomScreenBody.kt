/*
 * Builds the header area of a chat room as one column. Saved-message chats get the saved top bar
 * with search controls, and other chats get the regular top bar with an activity, presence or
 * member-count subtitle. Below the bar come a divider, safety banners, the pinned-messages bar,
 * saved-search status, a result navigator and the group notice. The caller owns every MutableState
 * passed in. This composable only writes to those holders inside callbacks and reads them while
 * composing, so clearing selection, hiding panels and moving between search results all happen
 * through shared state.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

import com.telbenex.im.core.network.SafetyNoticeDto
import com.telbenex.im.core.ws.ConversationActivity
import com.telbenex.im.domain.model.Message
import com.telbenex.im.domain.model.MessageKey
import com.telbenex.im.feature.saved.SavedChatSearchState
import com.telbenex.im.feature.saved.SavedChatSearchStatus
import com.telbenex.im.feature.saved.SavedChatSearchViewModel
import com.telbenex.im.feature.saved.SavedChatTopBar
import com.telbenex.im.ui.components.TelbenexChatTopBar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * Reads titleState, activityRevision and the other State holders during composition, so a change
 * to any of them recomposes this body. convId, isGroup and targetId pick which conversation the
 * activity and presence labels describe.
 */
@Composable
internal fun ChatRoomScreenBody(
    viewModel: ChatRoomViewModel,
    savedSearch: SavedChatSearchState,
    keyboardController: SoftwareKeyboardController?,
    savedSearchModel: SavedChatSearchViewModel,
    onBack: () -> Unit,
    isGroup: Boolean,
    onOpenInfo: () -> Unit,
    convId: Long,
    browsingSavedCategory: Boolean,
    scope: CoroutineScope,
    pinJumpInProgress: MutableState<Boolean>,
    listState: LazyListState,
    onOpenGroupNotice: () -> Unit,
    selectionMode: MutableState<Boolean>,
    selectedMsgIds: MutableState<Set<String>>,
    showAttachPanel: MutableState<Boolean>,
    showEmojiPanel: MutableState<Boolean>,
    titleState: State<ChatRoomTitleState>,
    activityRevision: State<Long>,
    activity: ConversationActivity,
    mentionNames: Map<Long, String>,
    targetId: Long,
    title: String,
    friendSafetyNotice: State<SafetyNoticeDto?>,
    groupSafetyNotice: State<SafetyNoticeDto?>,
    chatMessages: State<List<Message>>,
    pinScrollAnchor: State<Message?>,
    savedSearchIndex: MutableIntState,
    savedSearchSelectedKey: MutableState<MessageKey?>,
    savedSearchJump: MutableIntState,
) {
    Column {
        // Saved-message chats replace the whole regular top bar, including the info button and
        // subtitle logic.
        if (viewModel.isSaved) {
            SavedChatTopBar(
                state = savedSearch,
                back = {
                    if (savedSearch.active) {
                        // While a search is active, back closes the search and clears selection
                        // instead of leaving the screen, so it takes two presses to exit.
                        closeSavedSearch(keyboardController, savedSearchModel, selectionMode, selectedMsgIds)
                    } else {
                        // Only reached when no saved search is active.
                        onBack()
                    }
                },
                search = {
                    prepareSavedSearch(keyboardController, showAttachPanel, showEmojiPanel, selectionMode, selectedMsgIds)
                    savedSearchModel?.search()
                },
                query = { keyword -> savedSearchModel?.query(keyword) },
                category = { category ->
                    prepareSavedSearch(keyboardController, showAttachPanel, showEmojiPanel, selectionMode, selectedMsgIds)
                    savedSearchModel?.category(category)
                },
                close = {
                    closeSavedSearch(keyboardController, savedSearchModel, selectionMode, selectedMsgIds)
                },
            )
        } else {
            // Guests never get activity text, so the blank-string branch below always picks their
            // stored subtitle.
            val conversationActivityText = if (!titleState.value.guest) {
                // Read so the labels recompose when the conversation activity changes.
                activityRevision.value
                // A sender missing from mentionNames is shown with the fixed fallback label rather
                // than an id.
                activity.actionLabel(convId, isGroup) { senderId -> mentionNames[senderId] ?: "群成员" }
            } else {
                ""
            }
            // Priority order: live activity text, then the guest subtitle, then the group member
            // count (e.g. groupMemberCount 12 gives "12 位成员"), then the private-chat presence
            // label. If the count is null or presence is blank, the stored subtitle is used.
            val subtitle = if (conversationActivityText.isBlank()) {
                if (titleState.value.guest) {
                    titleState.value.subtitle
                } else if (isGroup) {
                    titleState.value.groupMemberCount?.let { "$it 位成员" } ?: titleState.value.subtitle
                } else {
                    // Read here as well so the presence label recomposes when activity changes,
                    // even when no action label was produced.
                    activityRevision.value
                    // Passes false as the last argument to label for the private-chat presence
                    // lookup.
                    val presenceText = activity.label(convId, targetId, false)
                    presenceText.ifBlank { titleState.value.subtitle.orEmpty() }
                }
            } else {
                conversationActivityText
            }
            // A blank title from titleState falls back to the title parameter. The title switches
            // to compact whenever an activity label takes the subtitle.
            TelbenexChatTopBar(
                title = titleState.value.title.takeIf(String::isNotBlank) ?: title,
                onBack = onBack,
                onOpenInfo = onOpenInfo,
                subtitle = subtitle,
                muted = titleState.value.muted,
                guest = titleState.value.guest,
                showOpenInfo = !titleState.value.guest && !viewModel.isSaved,
                accountLabel = titleState.value.accountStatusLabel,
                isGroup = isGroup,
                compactTitle = conversationActivityText.isNotBlank(),
            )
        }
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant,
        )
        // The friend banner only appears in private, non-saved, non-guest chats. Group chats use
        // their own notice below.
        if (!isGroup && !viewModel.isSaved && !titleState.value.guest) {
            // A notice with repeatMode "ALWAYS" is never closable, even if the notice itself says
            // closable.
            friendSafetyNotice.value?.let { notice ->
                FriendSafetyBanner(
                    onDismiss = viewModel::dismissFriendSafetyNotice,
                    content = notice.content,
                    closable = notice.closable && notice.repeatMode != "ALWAYS",
                )
            }
        }
        // Group banners have no guest or saved check, unlike the friend banner.
        if (isGroup) {
            groupSafetyNotice.value?.let { notice ->
                FriendSafetyBanner(
                    onDismiss = viewModel::dismissGroupSafetyNotice,
                    content = notice.content,
                    closable = notice.closable && notice.repeatMode != "ALWAYS",
                )
            }
        }
        // The pin scope string comes only from isGroup. The historical badge is hidden while
        // browsing a saved category.
        PinnedMessagesBar(
            chatId = convId,
            type = if (isGroup) "GROUP" else "PRIVATE",
            enabled = chatMessages.value.isNotEmpty(),
            showStrip = !browsingSavedCategory,
            highlighted = pinScrollAnchor.value,
            // Closes an active saved search first, so the jump is not fighting search navigation
            // or selection; pinJumpInProgress is reset even when the jump throws. The pins model
            // calls this from its own scope, which has no frame clock to scroll by, so the jump
            // runs in this composition's context (the caller's job still owns it).
            onLocate = { message ->
                withContext(scope.coroutineContext.minusKey(Job)) {
                    jumpToSavedMessage(savedSearch, viewModel, message, listState, keyboardController, savedSearchModel, selectionMode, selectedMsgIds, pinJumpInProgress)
                }
            },
        )
        // Refresh loads the next page when a next cursor exists and otherwise reloads from the
        // start. Passing null to source loads all sources.
        SavedChatSearchStatus(
            state = savedSearch,
            retry = {
                if (savedSearch.next != null) savedSearchModel?.more() else savedSearchModel?.reload()
            },
            more = { savedSearchModel?.more() },
            sources = { savedSearchModel?.source(null) },
        )
        // The navigator only shows while searching with a non-blank keyword. An empty keyword
        // hides it even if results exist.
        if (savedSearch.searching && savedSearch.keyword.isNotBlank()) {
            Surface {
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        modifier = Modifier.weight(1f),
                        text =
                            when {
                                // savedSearchIndex is zero-based, so index 0 with total 5 displays
                                // "第 1 条，共 5 条". Any negative total falls through to the
                                // in-progress text.
                                savedSearch.messages.size > 0 -> "第 ${savedSearchIndex.intValue + 1} 条，共 ${savedSearch.messages.size} 条"
                                savedSearch.messages.size == 0 -> "暂无结果"
                                else -> "搜索中n"
                            },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Previous is enabled only past the first result. It clears the selected key
                    // and sets the jump to -1, which leaves the actual move to whatever observes
                    // savedSearchJump.
                    TextButton(
                        enabled = savedSearch.messages.size > 0 && savedSearchIndex.intValue > 0,
                        onClick = {
                            savedSearchSelectedKey.value = null
                            savedSearchJump.intValue = -1
                        },
                    ) {
                        Text("上一个")
                    }
                    // Next stays enabled while more pages exist. With index 4, total 5 and no next
                    // cursor, 4 + 1 < 5 fails and the button is disabled.
                    TextButton(
                        enabled = savedSearch.next != null || savedSearchIndex.intValue + 1 < savedSearch.messages.size,
                        onClick = {
                            savedSearchSelectedKey.value = null
                            savedSearchJump.intValue = 1
                        },
                    ) {
                        Text("下一个")
                    }
                }
            }
        }
        // A blank group notice shows no banner. Tapping the banner hands off to onOpenGroupNotice.
        if (isGroup && !titleState.value.groupNotice.isBlank()) {
            GroupNoticeBanner(
                notice = titleState.value.groupNotice,
                onClick = onOpenGroupNotice,
            )
        }
    }
}
