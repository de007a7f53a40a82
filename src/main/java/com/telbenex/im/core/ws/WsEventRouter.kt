/*
 * Routes each WebSocket event from the client to the repository, call manager, notification helper
 * or logout path that owns it. start() runs two collectors on the given scope. The first filters
 * events by account and login state, passes them to dispatch, and acknowledges each one through
 * eventHandled only when dispatch returns without throwing. The second clears the shared
 * forceLoggedOut flag whenever the session logs back in. While that flag is set, dispatch lets
 * only ERROR and KICKED through, and forceLogout runs at most once per login.
 */
package com.telbenex.im.core.ws

import android.content.Context
import com.google.gson.JsonObject
import com.telbenex.im.core.conversation.ConvIdUtil
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.friend.FriendRequestNoticeCenter
import com.telbenex.im.core.log.AppFileLogger
import com.telbenex.im.core.network.longOrZero
import com.telbenex.im.core.network.stringOrNull
import com.telbenex.im.core.notification.NotificationChatTarget
import com.telbenex.im.core.notification.TelbenexNotificationHelper
import com.telbenex.im.core.rtc.CallManager
import com.telbenex.im.core.session.MomentsNoticeStore
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.core.sound.AppSoundPlayer
import com.telbenex.im.data.repository.AuthRepository
import com.telbenex.im.data.repository.ChatRepository
import com.telbenex.im.data.repository.ContactRepository
import com.telbenex.im.data.repository.GroupRepository
import com.telbenex.im.data.repository.NotificationSettingsRepository
import com.telbenex.im.domain.model.isLegacySendRejection
import com.telbenex.im.domain.model.sendFailureNotice
import com.telbenex.im.feature.chat.readableMessageText
import com.telbenex.im.ui.feedback.AppMessages
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class WsEventRouter(
    private val scope: CoroutineScope,
    private val appContext: Context,
    private val wsClient: TelbenexWsClient,
    private val sessionManager: SessionManager,
    private val authRepository: AuthRepository,
    private val chatRepository: ChatRepository,
    private val contactRepository: ContactRepository,
    private val groupRepository: GroupRepository,
    private val notificationSettingsRepository: NotificationSettingsRepository,
    private val soundPlayer: AppSoundPlayer,
    private val callManager: CallManager,
    private val onSafetyNoticesChanged: () -> Unit,
) {
    /**
     * forceLoggedOut is set by forceLogout and cleared by the login collector. It is volatile
     * because collectors on the scope read it and write it.
     */
    @Volatile
    private var forceLoggedOut = false

    fun start() {
        scope.launch {
            // This filter drops any event whose accountId is not the current uid, and any event
            // that arrives while logged out, before dispatch sees it.
            wsClient.incomingEvents.collect { event ->
                if (event.accountId != sessionManager.uid || !sessionManager.loggedIn.value) return@collect
                // A thrown handler is logged and the event is never acknowledged, so a failed
                // dispatch does not cancel the collector.
                runCatching { dispatch(event) }
                    .onSuccess { wsClient.eventHandled(event) }
                    .onFailure { AppFileLogger.w("WebSocket", "event dispatch failed: ${event.type}", it) }
            }
        }
        // When loggedIn turns true, the forced-logout gate reopens for the new session.
        scope.launch {
            sessionManager.loggedIn.collect { loggedIn ->
                if (loggedIn) forceLoggedOut = false
            }
        }
    }

    private suspend fun dispatch(event: WsEvent) {
        // The check runs again here, but accountId 0 counts as "any account" at this point.
        if (!sessionManager.loggedIn.value || (event.accountId != 0L && event.accountId != sessionManager.uid)) {
            return
        }
        // After a forced logout only ERROR and KICKED still run, so handlers such as NEED_AUTH can
        // still act. forceLogout's own guard keeps it from running twice.
        if (forceLoggedOut && event.type !in setOf("ERROR", "KICKED")) return
        val data = event.data
        // Most types do nothing when data is null. CLEAR_LOCAL_CHAT and FRIEND_REQUEST use an
        // empty object instead, so the ack or the notice still happens. Unlisted types are
        // ignored.
        when (event.type) {
            "PRIVATE" -> data?.let { handleIncomingMessage(it, isGroup = false) }
            "GROUP" -> data?.let { handleIncomingMessage(it, isGroup = true) }
            "READ" -> data?.let { chatRepository.ingestReadEvent(it) }
            "SYSTEM" -> data?.let {
                // Deletions of saved messages go to the shared mutation stream. All other SYSTEM
                // payloads go to the chat repository.
                if (it.stringOrNull("event") == "SAVED_MESSAGES_DELETED") {
                    AppContainer.messageMutations.event("SAVED_MESSAGES_DELETED", it)
                } else {
                    chatRepository.ingestSystemEvent(it)
                }
            }
            "MESSAGES_DELETED", "MESSAGE_UPDATED" -> {
                // Without a payload the whole dispatch returns, and no notification is cancelled.
                val payload = data ?: return
                AppContainer.messageMutations.event(event.type, payload)
                TelbenexNotificationHelper.cancelConversation(appContext, payload.longOrZero("convId"))
            }
            "MOMENTS_NOTIFY" -> MomentsNoticeStore.applyNotification(data)
            "CLEAR_LOCAL_CHAT" -> handleClearLocalChat(data ?: JsonObject())
            "FRIEND_REQUEST" -> handleFriendRequest(data ?: JsonObject())
            "FRIEND_ACCEPTED" -> data?.let { handleFriendAccepted(it) }
            "FRIEND_REMOVE" -> data?.let { handleFriendRemove(it) }
            "FRIEND_BLOCKED" -> data?.let { handleFriendBlocked(it) }
            "GROUP_EVENT" -> data?.let { handleGroupEvent(it) }
            "CHAT_SAFETY_RULES_UPDATED" -> onSafetyNoticesChanged()
            "CHAT_FOLDERS_CHANGED", "CHAT_FOLDER_MUTE", "CHAT_FOLDER_READ" -> data?.let {
                AppContainer.chatFeatures.folderEvent(event.type, it)
            }
            "SYSTEM_GLOBAL" -> data?.let { chatRepository.ingestSystemGlobal(it) }
            "CALL_START" -> data?.let { callManager.onStart(it) }
            "CALL_INVITE" -> data?.let { callManager.onInvite(it) }
            "CALL_ACCEPT" -> callManager.onAccepted()
            "CALL_CANCEL" -> callManager.onRemoteEnd("对方已取消")
            "CALL_HANGUP" -> callManager.onRemoteEnd("通话已结束")
            "CALL_END" -> callManager.onRemoteEnd("通话已结束")
            "CALL_REJECT" -> callManager.onRemoteEnd("对方已拒绝")
            "CALL_REJECTED" -> callManager.onRemoteEnd("对方已拒绝")
            "CALL_BUSY" -> callManager.onRemoteEnd("对方忙线中")
            "ACCOUNT_RISK_UPDATED" -> AppContainer.accountRisk.requestRefresh()
            "MESSAGE_PINS_CHANGED" -> data?.let {
                // A missing conversationType defaults to PRIVATE.
                AppContainer.chatFeatures.refreshPins(it.longOrZero("convId"), it.stringOrNull("conversationType") ?: "PRIVATE", true)
            }
            "KICKED" -> {
                // toast is preferred over message, with a fixed text as the last fallback.
                val reason = data?.stringOrNull("toast", "message") ?: "你已被迫下线"
                forceLogout(reason)
            }
            "ACCOUNT_DISABLED" -> forceLogout("账号已被停用，已退出登录")
            "ACCOUNT_DELETED" -> forceLogout("账号已注销，请重新登录")
            "ACCOUNT_BANNED" -> forceLogout("账号已被停用，已退出登录")
            "ERROR" -> data?.let { handleError(it) }
        }
    }

    /**
     * The uid is captured before the suspending calls. The existing session check after the names
     * load compares against it.
     */
    private suspend fun handleIncomingMessage(data: JsonObject, isGroup: Boolean) {
        val uid = sessionManager.uid
        // The method goes on only when the repository reports a change, so an event that changes
        // nothing never alerts again.
        val changed = chatRepository.ingestIncomingMessage(data, isGroup)
        if (!changed) return
        val fromUid = data.longOrZero("fromUid", "from_uid")
        // The user's own messages, and messages with no sender (0 or below), never alert.
        if (fromUid == sessionManager.uid || fromUid <= 0L) return
        val convId = data.longOrZero("convId", "conv_id")
        // An open conversation suppresses sound and vibration as well as the banner.
        if (TelbenexNotificationHelper.isConversationVisible(convId)) return
        val settings = notificationSettingsRepository.settings.value
        if (!settings.notifyEnabled) return
        // Sound and vibration run before the banner check, so they still fire when banners are
        // off.
        if (settings.soundEnabled) soundPlayer.playMessageSoundDebounced()
        if (settings.vibrateEnabled) soundPlayer.vibrateMessage()
        if (!settings.bannerEnabled) return

        val msgType = data.stringOrNull("msgType", "msg_type") ?: "text"
        // A string payload is used as is. Objects, arrays and numbers are turned into their JSON
        // text, and a missing payload becomes an empty string.
        val payload = data.get("payload")?.let { element ->
            when {
                element.isJsonPrimitive && element.asJsonPrimitive.isString -> element.asString
                else -> element.toString()
            }
        }.orEmpty()
        val body = notificationPreview(msgType, payload)
        val names = chatRepository.notificationNames(data, isGroup)
        // The session may have changed while the names were loading.
        if (sessionManager.uid != uid || !sessionManager.loggedIn.value) return
        // The target is null unless both ids are positive. Group targets derive their id from
        // convId, and private targets use the sender uid.
        val target = NotificationChatTarget(
            convId = convId,
            targetId = if (isGroup) ConvIdUtil.groupIdFromConvId(convId) else fromUid,
            isGroup = isGroup,
            title = names.chatTitle,
        ).takeIf { it.convId > 0 && it.targetId > 0 }
        TelbenexNotificationHelper.notifyMessage(appContext, names.chatTitle, body, target, senderName = names.senderName)
    }

    /**
     * The ack is always sent. A failed clear reports success=false with the exception message, and
     * a missing commandId is sent as an empty string.
     */
    private suspend fun handleClearLocalChat(data: JsonObject) {
        val commandId = data.stringOrNull("commandId", "command_id").orEmpty()
        val result = runCatching { chatRepository.clearLocalChatData() }
        wsClient.send(
            "CLEAR_LOCAL_CHAT_ACK",
            mapOf(
                "commandId" to commandId,
                "success" to result.isSuccess,
                "error" to result.exceptionOrNull()?.message,
                "timestamp" to System.currentTimeMillis(),
            ),
        )
    }

    /**
     * The name and message each fall back through several keys, skipping blank values, before
     * using a default.
     */
    private fun handleFriendRequest(data: JsonObject) {
        val fromName = data.stringOrNull("fromName", "from_name", "nickname", "nickName", "name", "username")
            ?.takeIf { it.isNotBlank() }
            ?: "有人"
        val message = data.stringOrNull("content", "message", "remark", "reason")
            ?.takeIf { it.isNotBlank() }
            ?: "请求添加你为好友"
        // The in-app notice is posted even when notifications are disabled in settings.
        FriendRequestNoticeCenter.notifyRequest(fromName, message)
        val settings = notificationSettingsRepository.settings.value
        if (!settings.notifyEnabled) return
        if (settings.soundEnabled) soundPlayer.playMessageSoundDebounced()
        if (settings.vibrateEnabled) soundPlayer.vibrateMessage()
        if (settings.bannerEnabled) {
            // The banner has no chat target and carries the "new_friend" tag.
            TelbenexNotificationHelper.notifyMessage(appContext, "新的好友请求", "$fromName：$message", null, "new_friend")
        }
    }

    /**
     * Only text uses the message content. Known media types get a fixed label, and unknown types
     * or blank text get a generic line.
     */
    private fun notificationPreview(msgType: String, payload: String): String = when (msgType) {
        "text" -> readableMessageText(payload).ifBlank { "你有一条新消息" }
        "image" -> "[图片]"
        "video" -> "[视频]"
        "voice" -> "[语音]"
        "file" -> "[文件]"
        "sticker" -> "[表情]"
        else -> "你有一条新消息"
    }

    private suspend fun handleGroupEvent(data: JsonObject) {
        // The group repository gets the first chance. A true result means it consumed the event.
        if (groupRepository.handleGroupEvent(data)) return
        chatRepository.ingestGroupSystemEvent(data)
    }

    private suspend fun handleFriendAccepted(data: JsonObject) {
        val friendUid = data.longOrZero("userId", "user_id")
        // Without a valid userId nothing is updated.
        if (friendUid <= 0) return
        contactRepository.handleFriendAccepted(data)
        // If the lookup fails, friend is null and the name falls back to the default. The order is
        // remark, then nickname, then username.
        val friend = contactRepository.detail(friendUid).getOrNull()
        val friendName = friend?.remark?.takeIf { it.isNotBlank() }
            ?: friend?.nickname?.takeIf { it.isNotBlank() }
            ?: friend?.username?.takeIf { it.isNotBlank() }
            ?: "用户"
        chatRepository.ensurePrivateConversation(friendUid, friendName, friend?.avatar)
        chatRepository.addPrivateSystemMessage(friendUid, "你们已经互为好友，可以开始聊天啦")
    }

    private suspend fun handleFriendRemove(data: JsonObject) {
        // The peer comes from actorUid. The contact update runs even when that id is missing.
        val friendUid = data.longOrZero("actorUid", "actor_uid")
        val actorMsgId = data.stringOrNull("msgId", "msg_id").orEmpty()
        contactRepository.handleFriendRemove(data)
        if (friendUid > 0) {
            chatRepository.addPrivateSystemMessage(friendUid, "您已不是对方好友，将不能向对方发送消息")
        }
        if (actorMsgId.isBlank()) return
        // A non-blank msgId marks the actor's message as failed.
        chatRepository.markMessageFailed(actorMsgId)
    }

    private suspend fun handleFriendBlocked(data: JsonObject) {
        val actorUid = data.longOrZero("actorUid", "actor_uid")
        contactRepository.handleFriendBlocked(data)
        // Contacts are updated first. The system message is skipped without a positive actorUid.
        if (actorUid <= 0) return
        chatRepository.addPrivateSystemMessage(actorUid, "已拉入黑名单，将不能向对方发送消息")
    }

    /**
     * The checks run in a fixed order: send failures first (matched by code or error), then
     * KICKED, then the named errors, then token errors, then legacy send rejections, and finally a
     * toast for the rest.
     */
    private suspend fun handleError(data: JsonObject) {
        val rawError = data.stringOrNull("error", "message").orEmpty()
        val code = data.stringOrNull("code").orEmpty()
        if (code == "MESSAGE_SEND_FAILED" || rawError == "MESSAGE_SEND_FAILED") {
            // Only this exact message asks for an account-risk refresh.
            if (data.stringOrNull("message") == "账号已风控，无法发送消息") {
                AppContainer.accountRisk.requestRefresh()
            }
            val failure = data.messageSendFailure()
            // A parsed failure marks the specific outgoing message. Otherwise the user only sees a
            // toast.
            if (failure != null) {
                chatRepository.markOutgoingMessageFailed(
                    failure.type,
                    failure.convId,
                    failure.msgId,
                    failure.reason,
                )
            } else {
                AppMessages.show(appContext, sendFailureNotice(data.stringOrNull("message").orEmpty()))
            }
            return
        }
        if (rawError == "KICKED") {
            // Here the fallback keys are toast, title and reason, unlike the KICKED event branch.
            val reason = data.stringOrNull("toast", "title", "reason").orEmpty().ifBlank { "你已被迫下线" }
            forceLogout(reason)
            return
        }
        when (rawError) {
            "NEED_AUTH" -> {
                val token = sessionManager.token
                // The token is re-sent only when one exists.
                if (!token.isNullOrBlank()) wsClient.send("AUTH", token)
            }
            "ACCOUNT_DISABLED", "ACCOUNT_BANNED", "USER_DISABLED", "ACCOUNT_DELETED" -> forceLogout(
                data.stringOrNull("toast") ?: (if (rawError == "ACCOUNT_DELETED") "账号已注销，请重新登录" else "账号已被停用，已退出登录"),
            )
            else -> {
                // The match is by substring, so any error text containing these markers logs out
                // and is shown as the reason.
                if (rawError.contains("认证失败") || rawError.contains("TOKEN_INVALID") || rawError.contains("TOKEN_EXPIRED")) {
                    forceLogout(rawError.ifBlank { "登录已失效，请重新登录" })
                    return
                }
                val activeConvId = TelbenexNotificationHelper.visibleConversation.value
                // When the repository records a legacy rejection against the visible conversation,
                // no toast is shown.
                if (isLegacySendRejection(rawError) && chatRepository.recordLegacySendFailure(rawError, activeConvId)) {
                    return
                }
                // Blank errors that reach this point are ignored without a toast.
                if (rawError.isNotBlank()) {
                    AppMessages.show(appContext, sendFailureNotice(rawError))
                }
            }
        }
    }

    private fun forceLogout(reason: String) {
        if (forceLoggedOut) return
        // The flag is set before logout so that events arriving during logout are already filtered
        // by dispatch.
        forceLoggedOut = true
        AppFileLogger.w("Auth", "forced logout: $reason")
        authRepository.logout()
        AppMessages.show(appContext, reason)
    }
}
