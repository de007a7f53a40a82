/*
 * Shows one user's profile and keeps it current. It collects FriendDetailViewModel state and shows
 * a spinner, an error with a retry button, or the profile and action sections. A lifecycle-bound
 * activity watch keeps the presence label live while the screen is resumed, and the profile is
 * refreshed on every resume. The action buttons only set local dialog state. Confirmed dialogs
 * call view model methods, and one-shot notices and results are consumed back into the view model
 * after being shown. Complaints go through a separate ComplaintViewModel keyed by the friend id.
 */
package com.telbenex.im.feature.friend

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.ui.components.AvatarPreviewDialog
import com.telbenex.im.ui.components.TelbenexInfoDialog
import com.telbenex.im.ui.feedback.AppMessages
import kotlinx.coroutines.launch

@Composable
fun FriendDetailScreen(
    friendId: Long,
    onBack: () -> Unit,
    onOpenChat: (conversationId: Long, peerId: Long, isGroup: Boolean, title: String) -> Unit,
    onOpenMoments: (authorId: Long, authorName: String) -> Unit,
    onEditRemark: (friendUserId: Long) -> Unit,
    viewModel: FriendDetailViewModel = viewModel(factory = FriendDetailViewModel.Factory(friendId)),
) {
    val state by viewModel.state.collectAsState()
    val activity = AppContainer.wsClient.activity
    // A fresh identity object for each friendId serves as the key for watch and unwatch, so only
    // this screen's registration is removed. A new friendId yields a new owner and restarts the
    // effect below.
    val activityWatchOwner = remember(friendId) { Any() }
    // The revision is collected only so that changes trigger recomposition; it is read inside the
    // profile column below.
    val activityRevision by activity.revision.collectAsState()
    val resumeLifecycleOwner = LocalLifecycleOwner.current
    val resumeLifecycle = resumeLifecycleOwner.lifecycle
    // The observer reruns updateWatch on every lifecycle event, and active is true only while the
    // state is at least RESUMED. On ON_PAUSE the state has already dropped to STARTED, so the
    // watch goes inactive in the background and becomes active again on resume.
    DisposableEffect(activityWatchOwner, resumeLifecycle) {
        fun updateWatch() {
            activity.watch(
                owner = activityWatchOwner,
                conv = 0L,
                target = friendId,
                group = false,
                active = resumeLifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
            )
        }
        val observer = LifecycleEventObserver { _, _ ->
            updateWatch()
        }
        resumeLifecycle.addObserver(observer)
        // Sets the watch immediately from the current lifecycle state instead of waiting for the
        // next event.
        updateWatch()
        // Removes the observer before dropping the registration, so no late event can re-register
        // a watch that has just been cleared.
        onDispose {
            resumeLifecycle.removeObserver(observer)
            activity.unwatch(activityWatchOwner)
        }
    }
    // Fires on the first resume and on every return to this screen, for example after editing the
    // remark or coming back from chat, so the profile reflects those changes.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        viewModel.refresh()
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Plain remember is used, so this dialog and its text are lost on configuration change, unlike
    // complaintDialog, which uses rememberSaveable.
    var addFriendDialog by remember { mutableStateOf(false) }
    var addFriendText by remember { mutableStateOf("") }
    var complaintDialog by rememberSaveable { mutableStateOf(false) }
    // The key includes friendId, so each profile gets its own complaint view model within the same
    // ViewModelStoreOwner.
    val complaintViewModel: ComplaintViewModel = viewModel(
        key = "complaint-$friendId",
        factory = ComplaintViewModel.Factory(friendId),
    )
    val complaintState by complaintViewModel.state.collectAsState()
    var confirmAction by remember { mutableStateOf<FriendConfirmAction?>(null) }
    var previewAvatarUrl by remember { mutableStateOf<String?>(null) }

    // Keyed on the notice value, so each new notice is shown once and then reported back to the
    // view model as consumed.
    LaunchedEffect(state.notice) {
        state.notice?.let {
            AppMessages.show(context, it)
            viewModel.consumeMessage()
        }
    }
    // Leaves the screen as soon as the view model marks the flow done.
    LaunchedEffect(state.done) {
        if (state.done) onBack()
    }
    // 举报提交成功（返回回执）后关闭表单并提示（举报使用独立 ViewModel）
    LaunchedEffect(complaintState.receiptId) {
        if (complaintState.receiptId != null) {
            complaintDialog = false
            complaintViewModel.resetAfterSuccess()
            // The message is launched in the screen scope rather than in this effect, because the
            // effect restarts whenever receiptId changes and would cancel it.
            scope.launch { AppMessages.show(context, "举报已提交，等待审核") }
        }
    }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets(0.dp),
    ) { _ ->
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            when {
                // The spinner appears only when nothing is loaded yet; refreshes that run while a
                // detail exists keep the old content on screen.
                state.loading && state.detail == null -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                state.detail == null -> Column(
                    modifier = Modifier.align(Alignment.Center).padding(horizontal = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Falls back to a generic message when the state has no error text.
                    Text(
                        text = state.error ?: "暂时无法获取用户资料，请稍后重试",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                    TextButton(onClick = viewModel::refresh) { Text("重试") }
                }

                else -> {
                    // Non-null here because the two branches above handle the null cases.
                    val detail = state.detail!!
                    val selfUid = AppContainer.sessionManager.uid
                    // Comparing with the session uid tells the sections whether the profile
                    // belongs to the signed-in user.
                    val isSelf = detail.userId == selfUid
                    Column(
                        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Reading the revision subscribes this column to it, so label is called
                        // again on each revision change.
                        activityRevision
                        // The arguments 0L, friendId and false match the watch registered above.
                        val currentSession = activity.label(0L, friendId, false)
                        // 资料区；返回按钮由下方 FriendDetailHeroBar 浮动渲染，不随正文滚动
                        FriendDetailProfileSection(
                            detail = detail,
                            isSelf = isSelf,
                            onAvatarClick = {
                                detail.avatar?.takeIf { it.isNotBlank() }?.let { avatarUrl ->
                                    previewAvatarUrl = avatarUrl
                                }
                            },
                            presenceText = currentSession,
                        )
                        // While the view model is operating, the actions are marked pending.
                        FriendDetailActionSection(
                            detail = detail,
                            isSelf = isSelf,
                            isPending = state.operating,
                            onRemark = { onEditRemark(friendId) },
                            onDelete = { confirmAction = FriendConfirmAction.Delete },
                            onBlock = { confirmAction = FriendConfirmAction.Block },
                            onMoments = { onOpenMoments(detail.userId, detail.displayName) },
                            onComplaint = { complaintDialog = true },
                            onChat = {
                                scope.launch {
                                    // Suspends until the private conversation exists and returns
                                    // its id, then navigates with isGroup false and the display
                                    // name as the title.
                                    val conversationId = AppContainer.chatRepository.ensurePrivateConversation(
                                        targetId = detail.userId,
                                        title = detail.displayName,
                                        avatar = detail.avatar,
                                    )
                                    onOpenChat(conversationId, detail.userId, false, detail.displayName)
                                }
                            },
                            onAddFriend = {
                                // 预填验证消息"你好，我是xxx"（xxx＝本人昵称），可编辑后发送好友请求
                                val myNick = AppContainer.sessionManager.profile.value.nickname
                                addFriendText = if (myNick.isNotBlank()) "你好，我是$myNick" else "你好"
                                addFriendDialog = true
                            },
                            onUnblock = { confirmAction = FriendConfirmAction.Unblock },
                        )
                    }
                }
            }
            // 沉浸式头部：返回按钮浮动在正文之上
            FriendDetailHeroBar(
                onBack = onBack,
                modifier = Modifier.align(Alignment.TopCenter),
            )
        }
    }
    if (addFriendDialog) {
        // Confirm sends the possibly edited text and closes the dialog at once; the outcome comes
        // back later as friendRequestResult.
        FriendAddRequestDialog(
            value = addFriendText,
            onValueChange = { addFriendText = it },
            onDismiss = { addFriendDialog = false },
            onConfirm = { viewModel.sendFriendRequest(addFriendText); addFriendDialog = false },
        )
    }
    // 应用内举报表单
    if (complaintDialog) {
        ComplaintDialog(
            viewModel = complaintViewModel,
            onDismiss = { complaintDialog = false },
        )
    }
    // The pending action picks the dialog text and which view model call runs. The dialog is
    // cleared right after dispatch, without waiting for the result.
    confirmAction?.let { action ->
        FriendConfirmDialog(
            action = action,
            onDismiss = { confirmAction = null },
            onConfirm = {
            when (action) {
                FriendConfirmAction.Delete -> viewModel.deleteFriend()
                FriendConfirmAction.Block -> viewModel.blockFriend()
                FriendConfirmAction.Unblock -> viewModel.unblockFriend()
            }
            confirmAction = null
        })
    }
    // 点击头像放大预览
    previewAvatarUrl?.let { url ->
        AvatarPreviewDialog(url = url, onDismiss = { previewAvatarUrl = null })
    }
    // The result stays on screen until dismissed, and dismissing it consumes the result in the
    // view model.
    state.friendRequestResult?.let { result ->
        TelbenexInfoDialog(
            title = result.title,
            message = result.message,
            onDismiss = viewModel::consumeFriendRequestResult,
        )
    }
}
