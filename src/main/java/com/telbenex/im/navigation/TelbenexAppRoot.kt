package com.telbenex.im.navigation

import android.net.Uri
import android.view.Window
import android.view.WindowManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.friend.FriendRequestNotice
import com.telbenex.im.core.friend.FriendRequestNoticeCenter
import com.telbenex.im.core.log.AppFileLogger
import com.telbenex.im.core.notification.NotificationChatTarget
import com.telbenex.im.core.share.IncomingShareStore
import com.telbenex.im.feature.call.CallNotificationAction
import com.telbenex.im.feature.call.CallOverlayScreen
import com.telbenex.im.feature.chat.forward.IncomingShareScreen
import com.telbenex.im.feature.profile.BackgroundMessageStartupPrompt
import com.telbenex.im.feature.profile.rememberBackgroundMessageEnableRequest
import com.telbenex.im.feature.update.UpdatePromptDialog
import com.telbenex.im.ui.components.TelbenexAlertDialog
import com.telbenex.im.ui.components.TelbenexConfirmDialog

/**
 * Root of the app: hosts the navigation graph plus the share, call, friend-request, update and
 * background-message overlays. Notification targets passed in are acknowledged through the
 * matching on...Consumed callback once acted on.
 */
@Composable
fun TelbenexAppRoot(
    window: Window,
    notificationChatTarget: NotificationChatTarget? = null,
    notificationDestination: String? = null,
    callAction: String? = null,
    showCallNotification: Boolean = false,
    onCallAction: () -> Unit = {},
    onNotificationChatConsumed: () -> Unit = {},
    onNotificationDestinationConsumed: () -> Unit = {},
    atRootStartup: Boolean = true,
    navController: NavHostController = rememberNavController(),
) {
    // Screenshots are blocked on every destination except "register" and "forgetPassword". The
    // flag is cleared on dispose so the window is not left secure after this root leaves
    // composition.
    DisposableEffect(navController, window) {
        val listener = NavController.OnDestinationChangedListener { _, destination, _ ->
            val current = destination.route
            // 除注册页与忘记密码页外，其余页面均设为不可截屏。
            if (current != "register" && current != "forgetPassword") {
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
        navController.addOnDestinationChangedListener(listener)
        onDispose {
            navController.removeOnDestinationChangedListener(listener)
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
    val currentBackStackEntry by navController.currentBackStackEntryAsState()

    CallNotificationAction(
        callAction,
        showCallNotification,
        onCallAction,
    )

    val context = LocalContext.current

    // 全局登录状态：路由由 loggedIn 驱动。
    // 启动路由只在首次组合时由 loggedIn 决定一次；之后 loggedIn 变 false 时导航回登录页。
    val loggedInState = AppContainer.sessionManager.loggedIn.collectAsState()
    val loggedIn by loggedInState
    val callUi by AppContainer.callManager.state.collectAsState()
    // Evaluated only on first composition; later changes to loggedIn never change the start route.
    // Logging out is handled by navigating to "login" below.
    val startDestination = remember { if (loggedIn) "root" else "login" }

    // 好友申请弹窗：优先级低于强制升级弹窗。
    var friendRequestNotice by remember { mutableStateOf<FriendRequestNotice?>(null) }
    // 强制更新信息：存在时不显示好友申请弹窗。
    val requiredUpdate by AppContainer.updateRepository.requiredUpdate.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    val incomingShare by IncomingShareStore.draft.collectAsState()
    val notificationSettings by AppContainer.notificationSettingsRepository.settings.collectAsState()
    val requestBackgroundMessageEnable = rememberBackgroundMessageEnableRequest()

    // 启动时与每次登录后同步会话数据并检查更新；登出时只检查更新。
    LaunchedEffect(loggedIn, block = LoginSyncAndUpdateCheck(loggedInState))

    // 分享草稿属于其他账号或已登出时丢弃。
    LaunchedEffect(loggedIn, incomingShare?.selectedForUid) {
        val share = incomingShare ?: return@LaunchedEffect
        // A draft with selectedForUid 0 is not bound to an account and is never discarded here. A bound
        // draft is dropped after logout or when a different uid is signed in.
        if (share.selectedForUid != 0L && (!loggedIn || share.selectedForUid != AppContainer.sessionManager.uid)) {
            IncomingShareStore.clear(share.id)
        }
    }

    // 登录后同步聊天功能与账号状态；未知强制更新时检查新版本。
    LaunchedEffect(loggedIn, block = LoginSyncAndUpdateCheck(loggedInState))

    // 登出后若当前不在登录页，清空返回栈回到登录页。
    LaunchedEffect(loggedIn) {
        // Returns when no destination is set yet; the effect only runs again when loggedIn
        // changes.
        val route = navController.currentDestination?.route ?: return@LaunchedEffect
        if (!loggedIn && route != "login") {
            runCatching {
                navController.navigate("login") {
                    // Popping the whole graph inclusively empties the back stack, so Back cannot
                    // return to screens from the previous session. A navigation failure is logged
                    // instead of thrown.
                    popUpTo(navController.graph.id) { inclusive = true }
                    launchSingleTop = true
                }
            }.onFailure {
                AppFileLogger.w("Navigation", "failed to return to login", it)
            }
        }
    }

    // Restarting on loggedIn cancels the popup collection on logout and clears any notice still
    // pending. A new collection starts on login.
    LaunchedEffect(loggedIn) {
        if (!loggedIn) {
            friendRequestNotice = null
            return@LaunchedEffect
        }
        FriendRequestNoticeCenter.popup.collect { notice ->
            friendRequestNotice = notice
        }
    }

    // 后台风控：仅在已登录且页面可见(RESUMED)时视为前台。setForeground 幂等。
    DisposableEffect(loggedIn, lifecycleOwner) {
        // Runs on every lifecycle event and recomputes foreground from the current state rather
        // than from the event.
        val observer = LifecycleEventObserver { _, _ ->
            AppContainer.accountRisk.setForeground(
                loggedIn &&
                    lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
            )
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Sets the state right away, without waiting for the next lifecycle event.
        AppContainer.accountRisk.setForeground(
            loggedIn &&
                lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
        )
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // repeatOnLifecycle runs the block again each time the owner reaches RESUMED.
    LaunchedEffect(loggedIn, lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            AppContainer.accountRisk.setForeground(loggedIn)
        }
    }

    LaunchedEffect(loggedIn, notificationChatTarget) {
        val chatTarget = notificationChatTarget ?: return@LaunchedEffect
        // Without login the target is left unconsumed. The effect runs again when loggedIn turns
        // true and opens it then.
        if (!loggedIn) return@LaunchedEffect
        val targetRoute = Routes.chatRoom(
            chatTarget.convId,
            chatTarget.targetId,
            chatTarget.isGroup,
            chatTarget.title.ifBlank { if (chatTarget.isGroup) "群聊" else "聊天" },
        )
        // 只有当前最上层就是同一会话时才派发 revision，否则打开目标会话并替换当前聊天页。
        val currentEntry = navController.currentBackStackEntry
        // Must equal the chatRoom route pattern in the NavHost below, or an open chat is never
        // recognised and another copy is pushed.
        val currentDestinationId = if (currentEntry?.destination?.route == "chatRoom/{convId}/{targetId}/{isGroup}/{title}") {
            currentEntry?.destination?.id
        } else null
        val currentConvId = currentEntry?.arguments?.getLong("convId") ?: 0L
        if (currentDestinationId != null && currentConvId == chatTarget.convId) {
            // Same conversation already on top: the current time is stored so the chat screen sees
            // a fresh value even when the same target arrives twice.
            currentEntry?.savedStateHandle?.set(
                "replyDraftRevision",
                System.currentTimeMillis(),
            )
        }
        if (currentDestinationId == null || currentConvId != chatTarget.convId) {
            // When the top entry is another chat room it is popped inclusively, so the target
            // replaces it instead of stacking on top.
            navController.navigate(targetRoute) {
                val destinationId = currentDestinationId
                if (destinationId != null) {
                    popUpTo(destinationId) { inclusive = true }
                }
                launchSingleTop = true
            }
        }
        // Reached for both the same-conversation and navigate paths, so each target is handled
        // once per value.
        onNotificationChatConsumed()
    }

    LaunchedEffect(loggedIn, notificationDestination) {
        val destination = notificationDestination ?: return@LaunchedEffect
        if (!loggedIn) return@LaunchedEffect
        // Only "new_friend" maps to a screen. Any other value is still consumed, with no
        // navigation.
        if (destination == "new_friend") {
            navController.navigate("newFriend") { launchSingleTop = true }
        }
        onNotificationDestinationConsumed()
    }

    // Only horizontal safe-drawing insets are applied here; vertical insets are left to each
    // screen.
    Box(
        modifier = Modifier.windowInsetsPadding(
            WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal),
        ),
    ) {
    NavHost(navController = navController, startDestination = startDestination) {
        composable("login") { LoginRouteContent(navController)(this, it) }
        composable(
            route = "legalDocument/{type}",
            arguments = listOf(navArgument("type") { type = NavType.StringType }),
        ) { LegalDocumentDestination(navController)(this, it) }
        composable("forgetPassword") { with(ForgetPasswordRoute(navController)) { invoke(it) } }
        composable("register") { RegisterDestination(navController)(this, it) }
        composable("root") { TelbenexAppRootDestination(navController)(this, it) }
        composable("chatFolders") { ChatFoldersDestination(navController)(this, it) }
        composable("savedBrowser") { SavedMessagesDestination(navController)(this, it) }
        composable("recentCalls") { RecentCallsRoute(navController)(this, it) }
        composable("globalSearch") { GlobalSearchRouteContent(navController)(this, it) }
        composable("changePassword") { ChangePasswordRouteContent(navController)(this, it) }

        composable("addFriend") { AddFriendRouteContent(navController)(this, it) }
        // The empty default lets "friendSearch" be opened without a query string.
        composable(
            route = "friendSearch?keyword={keyword}",
            arguments = listOf(navArgument("keyword") { type = NavType.StringType; defaultValue = "" }),
        ) { FriendSearchRouteContent(navController)(this, it) }
        composable("newFriend") { NewFriendRouteContent(navController)(this, it) }
        composable(
            route = "friendDetail/{friendId}",
            arguments = listOf(navArgument("friendId") { type = NavType.LongType }),
        ) { FriendDetailDestination(navController)(this, it) }
        composable(
            route = "friendEditRemark/{friendId}",
            arguments = listOf(navArgument("friendId") { type = NavType.LongType }),
        ) { EditFriendRemarkDestination(navController)(this, it) }

        composable("profileDetail") { ProfileDetailDestination(navController)(this, it) }
        composable("changeAvatar") { ChangeAvatarDestination(navController)(this, it) }
        composable("editNickname") { EditNicknameDestination(navController)(this, it) }
        composable("privacySettings") { PrivacySettingsDestination(navController)(this, it) }
        composable("blackList") { BlackListDestination(navController)(this, it) }
        composable("deleteAccount") { DeleteAccountDestination(navController)(this, it) }
        composable("notificationSettings") { NotificationSettingsDestination(navController)(this, it) }
        composable("generalSettings") { GeneralSettingsDestination(navController)(this, it) }
        composable("chatAppearance") { ChatAppearanceDestination(navController)(this, it) }
        composable("about") { AboutDestination(navController)(this, it) }

        composable("scanQr") { ScanQrDestination(navController, context)(this, it) }
        composable("myQrCode") { MyQrCodeDestination(navController)(this, it) }
        composable(
            route = "pcLoginConfirm/{qrId}",
            arguments = listOf(navArgument("qrId") { type = NavType.StringType }),
        ) { PcLoginConfirmDestination(navController)(this, it) }

        composable("moments") { MomentsDestination(navController)(this, it) }
        composable("myMoments") { MyMomentsDestination(navController)(this, it) }
        composable(
            route = "userMoments/{userId}/{title}",
            arguments = listOf(
                navArgument("userId") { type = NavType.LongType },
                navArgument("title") { type = NavType.StringType },
            ),
        ) { with(MomentsRoute(navController)) { invoke(it) } }
        composable("momentPublish") { with(MomentPublishRoute(navController)) { invoke(it) } }
        composable("momentNotify") { with(MomentNotifyRoute(navController)) { invoke(it) } }
        composable(
            route = "momentComment/{momentId}/{commentId}",
            arguments = listOf(
                navArgument("momentId") { type = NavType.LongType },
                navArgument("commentId") { type = NavType.LongType },
            ),
        ) { with(MomentDetailRoute(navController)) { invoke(it) } }
        composable(
            route = "systemNotify/{convId}",
            arguments = listOf(navArgument("convId") { type = NavType.LongType }),
        ) { with(SystemNotifyRoute(navController)) { invoke(it) } }

        composable("groupList") { GroupListDestination(navController)(this, it) }
        composable("groupCreate") { CreateGroupDestination(navController)(this, it) }
        composable(
            route = "groupDetail/{groupId}/{title}",
            arguments = listOf(
                navArgument("groupId") { type = NavType.LongType },
                navArgument("title") { type = NavType.StringType },
            ),
        ) { GroupDetailDestination(navController)(this, it) }
        composable(
            route = "groupEditName/{groupId}",
            arguments = listOf(navArgument("groupId") { type = NavType.LongType }),
        ) { EditGroupNameDestination(navController)(this, it) }
        composable(
            route = "groupEditNotice/{groupId}",
            arguments = listOf(navArgument("groupId") { type = NavType.LongType }),
        ) { GroupNoticeRoute(navController)(this, it) }
        composable(
            route = "groupChangeAvatar/{groupId}",
            arguments = listOf(navArgument("groupId") { type = NavType.LongType }),
        ) { ChangeGroupAvatarRoute(navController)(this, it) }
        composable(
            route = "groupMemberList/{groupId}",
            arguments = listOf(navArgument("groupId") { type = NavType.LongType }),
        ) { GroupMembersRoute(navController)(this, it) }
        composable(
            route = "groupManage/{groupId}",
            arguments = listOf(navArgument("groupId") { type = NavType.LongType }),
        ) { TelbenexAppRootGroupManage(navController)(this, it) }
        composable(
            route = "groupRemoveMembers/{groupId}",
            arguments = listOf(navArgument("groupId") { type = NavType.LongType }),
        ) { TelbenexAppRootRemoveGroupMembers(navController)(this, it) }
        composable(
            route = "groupTransferOwner/{groupId}",
            arguments = listOf(navArgument("groupId") { type = NavType.LongType }),
        ) { TelbenexAppRootGroupTransferOwner(navController)(this, it) }
        composable(
            route = "groupInvite/{groupId}",
            arguments = listOf(navArgument("groupId") { type = NavType.LongType }),
        ) { TelbenexAppRootInviteGroupMembers(navController)(this, it) }
        composable(
            route = "groupMemberManage/{groupId}/{mode}",
            arguments = listOf(
                navArgument("groupId") { type = NavType.LongType },
                navArgument("mode") { type = NavType.StringType },
            ),
        ) { TelbenexAppRootGroupMemberManage(navController)(this, it) }

        // Routes.chatRoom and the notification check above depend on this exact pattern and
        // argument types.
        composable(
            route = "chatRoom/{convId}/{targetId}/{isGroup}/{title}",
            arguments = listOf(
                navArgument("convId") { type = NavType.LongType },
                navArgument("targetId") { type = NavType.LongType },
                navArgument("isGroup") { type = NavType.IntType },
                navArgument("title") { type = NavType.StringType },
            ),
        ) { ChatRoomDestination(navController)(this, it) }
        composable(
            route = "chatInfo/{friendId}/{title}",
            arguments = listOf(
                navArgument("friendId") { type = NavType.LongType },
                navArgument("title") { type = NavType.StringType },
            ),
        ) { ChatInfoDestination(navController)(this, it) }
        composable(
            route = "searchChat/{convId}/{targetId}/{isGroup}/{title}",
            arguments = listOf(
                navArgument("convId") { type = NavType.LongType },
                navArgument("targetId") { type = NavType.LongType },
                navArgument("isGroup") { type = NavType.IntType },
                navArgument("title") { type = NavType.StringType },
            ),
        ) { SearchChatRecordRoute(navController)(this, it) }
        composable(
            route = "forwardMessages/{msgIds}",
            arguments = listOf(navArgument("msgIds") { type = NavType.StringType }),
        ) { ForwardMessageRoute(navController)(this, it) }
    }

    incomingShare?.let { share ->
        if (share.isImporting || share.importError != null) {
            TelbenexAlertDialog(
                onDismissRequest = { IncomingShareStore.clear(share.id) },
                confirmButton = {
                    TextButton(onClick = { IncomingShareStore.clear(share.id) }) {
                        Text("关闭")
                    }
                },
                title = { Text(if (share.isImporting) "正在读取分享内容…" else "无法分享") },
                text = { Text(share.importError ?: "请稍候") },
            )
        } else if (loggedIn && share.selectedConversationId == null) {
            // The picker shows only while logged in and before a conversation is chosen. select
            // stores the choice first, so this branch no longer shows once navigation runs.
            IncomingShareScreen(
                draft = share,
                onDismiss = { IncomingShareStore.clear(share.id) },
                onSelect = { conversationId, target ->
                    IncomingShareStore.select(share.id, conversationId)
                    navController.navigate(
                        Routes.chatRoom(
                            conversationId,
                            target.targetId,
                            target.isGroup,
                            target.title,
                        ),
                    ) { launchSingleTop = true }
                },
            )
        }
    }

    // 通话浮层：挂在根层级，绘制在 NavHost 之上。
    if (callUi.active) {
        val callManager = AppContainer.callManager
        CallOverlayScreen(
            state = callUi,
            onAccept = { callManager.accept() },
            onReject = { callManager.reject() },
            onCancelOrHangup = { callManager.cancelOrHangup() },
            onToggleMic = { callManager.toggleMic() },
            onToggleSpeaker = { callManager.toggleSpeaker() },
            onToggleCamera = { callManager.toggleCamera() },
            onSwitchCamera = { callManager.switchCamera() },
            onMinimize = { callManager.minimize() },
            onRestore = { callManager.restore() },
        )
    }

    // A pending friend request stays stored while a required update exists and appears once that
    // update is gone.
    val noticeToShow = friendRequestNotice?.takeIf { requiredUpdate == null }
    if (noticeToShow != null) {
        TelbenexConfirmDialog(
            title = "新的好友请求",
            message = "${noticeToShow.fromName}：${noticeToShow.message}",
            onDismiss = { friendRequestNotice = null },
            onConfirm = {
                friendRequestNotice = null
                navController.navigate("newFriend") { launchSingleTop = true }
            },
            confirmText = "去处理",
            dismissText = "稍后",
        )
    }

    // 强制更新弹窗：onDismiss 为空，无法关闭。
    requiredUpdate?.let { dto ->
        UpdatePromptDialog(
            version = dto,
            onDismiss = {},
        )
    }

    // 优先级低于强制升级/好友请求/通话浮层/分享；只在已登录且位于根页面时提示。
    BackgroundMessageStartupPrompt(
        isLoggedIn = atRootStartup && loggedIn &&
            currentBackStackEntry?.destination?.route == "root" &&
            !callUi.active &&
            requiredUpdate == null &&
            friendRequestNotice == null &&
            incomingShare == null,
        isBackgroundEnabled = notificationSettings.backgroundReceiveEnabled,
        userId = if (loggedIn) AppContainer.sessionManager.uid else 0L,
        onEnable = requestBackgroundMessageEnable,
    )
    }
}

internal fun handleScannedQr(
    raw: String,
    onPcLogin: (String) -> Unit,
    onUser: (Long) -> Unit,
    onGroup: (Long) -> Unit,
    onUnknown: () -> Unit,
) {
    val text = raw.trim()
    // Any parse failure leaves uri null; the helpers below accept a null Uri.
    val uri = runCatching { Uri.parse(text) }.getOrNull()
    // Parsed for every input, even when a scheme prefix matches first.
    val json = text.qrJsonObjectOrNull()
    when {
        text.startsWith("demoapp://scan", ignoreCase = true) -> {
            val qrId = uri?.getQueryParameter("qrId").orEmpty()
            if (qrId.isNotBlank()) onPcLogin(qrId) else onUnknown()
        }
        text.startsWith("im-demoapp://user", ignoreCase = true) -> {
            val uid = uri?.longQuery("uid", "userId", "id") ?: text.longAfterKeywords("user", "uid")
            if (uid != null && uid > 0L) onUser(uid) else onUnknown()
        }
        text.startsWith("im-demoapp://group", ignoreCase = true) -> {
            val groupId = uri.groupIdFromQr(text)
            if (groupId != null && groupId > 0L) onGroup(groupId) else onUnknown()
        }
        json != null -> {
            // Empty when no name is present. In that case neither type check matches and the
            // text-based branches decide.
            val type = json.stringValue("type", "scene", "action", "qrType")
            val groupId = json.longValue("groupId", "group_id", "gid", "id", "roomId", "chatId")
            // "id" feeds both groupId and userId, so the type, or the words in the text, choose
            // the target. Example: {"id":5,"note":"group"} with no type calls onGroup(5).
            val userId = json.longValue("uid", "userId", "user_id", "id")
            when {
                type.contains("group", ignoreCase = true) && groupId != null && groupId > 0L -> onGroup(groupId)
                type.contains("user", ignoreCase = true) && userId != null && userId > 0L -> onUser(userId)
                groupId != null && groupId > 0L && text.contains("group", ignoreCase = true) -> onGroup(groupId)
                userId != null && userId > 0L && text.contains("user", ignoreCase = true) -> onUser(userId)
                else -> onUnknown()
            }
        }
        // Plain substring tests: any text containing "gid", in any case, lands here.
        text.contains("joinGroup", ignoreCase = true) || text.contains("/group/", ignoreCase = true) ||
            text.contains("groupId", ignoreCase = true) || text.contains("group_id", ignoreCase = true) ||
            text.contains("gid", ignoreCase = true) -> {
            val groupId = uri.groupIdFromQr(text)
            if (groupId != null && groupId > 0L) onGroup(groupId) else onUnknown()
        }
        else -> onUnknown()
    }
}

/**
 * Query parameters win over text matching. A numeric "token" parameter is also taken as the group
 * id.
 */
private fun Uri?.groupIdFromQr(raw: String): Long? {
    this?.longQuery("groupId", "group_id", "groupID", "gid", "id", "roomId", "chatId", "token")?.let { return it }
    return raw.longAfterKeywords("groupId", "group_id", "gid", "group", "joinGroup")
}

/**
 * Keys are tried in order; the first value that parses as a Long wins, and non-numeric values are
 * skipped.
 */
private fun Uri.longQuery(vararg keys: String): Long? {
    for (key in keys) {
        getQueryParameter(key)?.toLongOrNull()?.let { return it }
    }
    return null
}

/**
 * Matches a keyword in any case, then up to 12 non-digits, then 1 to 19 digits. Keywords are
 * inserted into the pattern as given. Example: "joinGroup?gid=123" with keyword "gid" yields 123.
 * A 19-digit run above Long range and zero are skipped, and the next keyword is tried.
 */
private fun String.longAfterKeywords(vararg keywords: String): Long? {
    for (keyword in keywords) {
        Regex("""(?i)(?:$keyword)[^0-9]{0,12}([0-9]{1,19})""").find(this)?.groupValues?.getOrNull(1)
            ?.toLongOrNull()?.let { if (it > 0L) return it }
    }
    return null
}

/**
 * Null for text that is not JSON or parses to something other than an object, such as an array or
 * a primitive.
 */
private fun String.qrJsonObjectOrNull(): JsonObject? =
    runCatching {
        val element = JsonParser.parseString(this)
        if (element.isJsonObject) element.asJsonObject else null
    }.getOrNull()

/**
 * The first primitive wins; numbers and booleans come back in their string form. Returns "" when
 * no name matches.
 */
private fun JsonObject.stringValue(vararg names: String): String {
    for (name in names) {
        val element = get(name)
        if (element != null && !element.isJsonNull && element.isJsonPrimitive) {
            return element.asString
        }
    }
    return ""
}

/**
 * Accepts numbers and numeric strings alike, e.g. 12 or "12". A value like 12.5 fails toLongOrNull
 * and the next name is tried.
 */
private fun JsonObject.longValue(vararg names: String): Long? {
    for (name in names) {
        val element = get(name)
        if (element != null && !element.isJsonNull && element.isJsonPrimitive) {
            element.asString.toLongOrNull()?.let { return it }
        }
    }
    return null
}
