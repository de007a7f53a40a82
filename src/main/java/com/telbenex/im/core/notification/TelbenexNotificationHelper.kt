/*
 * Decides whether and how an incoming message becomes a silent system notification, and tracks
 * which conversation is on screen so that chat does not raise alerts. The lifecycle calls
 * onAppForeground, onAppBackground, setActiveConversation and clearActiveConversation update two
 * volatile fields and a StateFlow that observers collect, and notifyMessage reads the same fields
 * through isConversationVisible before and after posting. Chat notifications use a
 * per-conversation tag with one fixed id, so each conversation shows at most one message
 * notification plus one separate action-result notification. Reply and mark-read actions go to a
 * broadcast receiver that carries the chat extras.
 */
package com.telbenex.im.core.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import com.telbenex.im.MainActivity
import com.telbenex.im.core.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object TelbenexNotificationHelper {
    private const val CHANNEL_ID = "telbenex_message_silent"
    private const val CHAT_NOTIFICATION_TAG_PREFIX = "telbenex_chat_"
    private const val CHAT_NOTIFICATION_ID = 1001

    /**
     * Last conversation the user entered, 0 when none; it is kept while the app is in the
     * background so onAppForeground can publish it again.
     */
    @Volatile private var activeConversationId: Long = 0
    @Volatile private var appInForeground: Boolean = false
    private var channelReady: Boolean = false
    /**
     * Holds the conversation id that is both active and on screen, or 0 otherwise; it is reset on
     * background even though activeConversationId is kept.
     */
    private val _visibleConversation = MutableStateFlow(0L)
    val visibleConversation: StateFlow<Long> = _visibleConversation.asStateFlow()

    /** 应用回到前台时调用。若用户停留在某会话，清除该会话的通知。 */
    fun onAppForeground(context: Context) {
        appInForeground = true
        _visibleConversation.value = activeConversationId
        // Notifications that arrived in the background for the chat that is still open are removed
        // as soon as the chat is seen again.
        activeConversationId.takeIf { it > 0L }?.let { cancelConversation(context, it) }
    }

    /** 应用退到后台时调用，停止会话可见状态。 */
    fun onAppBackground() {
        appInForeground = false
        _visibleConversation.value = 0L
    }

    /** 用户进入某会话时标记该会话为活跃，并清除本地待展示的通知。 */
    fun setActiveConversation(context: Context, convId: Long) {
        if (convId <= 0L) return
        activeConversationId = convId
        // Entering a chat while the app is in the background records it, but it is not published
        // as visible until onAppForeground runs.
        _visibleConversation.value = if (appInForeground) convId else 0L
        cancelConversation(context, convId)
    }

    /** 用户退出某会话时清除活跃状态。 */
    fun clearActiveConversation(convId: Long) {
        // The id check stops a late exit from an earlier chat from wiping the state of a newer
        // one: leaving 7 after already entering 9 leaves 9 active.
        if (activeConversationId == convId) {
            activeConversationId = 0L
            _visibleConversation.value = 0L
        }
    }

    /** 查询指定会话是否正在应用前台展示中。 */
    fun isConversationVisible(convId: Long): Boolean {
        return convId > 0L && appInForeground && activeConversationId == convId
    }

    /** 清除指定会话的系统通知（本地）。 */
    fun cancelConversation(context: Context, convId: Long) {
        if (convId <= 0L) return
        // The message notification and the action-result notification share the fixed id and
        // differ only by tag, for example telbenex_chat_42 and telbenex_chat_42_result, so both must
        // be cancelled.
        NotificationManagerCompat.from(context).cancel(chatNotificationTag(convId), CHAT_NOTIFICATION_ID)
        NotificationManagerCompat.from(context).cancel("${chatNotificationTag(convId)}_result", CHAT_NOTIFICATION_ID)
    }

    fun ensureChannel(context: Context) {
        // Channels do not exist below Android O, so only the flag is set there; otherwise the
        // channel is created once per process. The system keeps a channel's sound and vibration
        // settings from its first creation, so this silent setup stays fixed afterwards.
        if (channelReady || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            channelReady = true
            return
        }
        val manager = context.getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "消息通知", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "新消息提醒"
                setSound(null, null)
                enableVibration(false)
            }
        )
        channelReady = true
    }

    /**
     * The default id spreads the current time over the Int range and is used only when there is no
     * chat target; chat notifications use the conversation tag with CHAT_NOTIFICATION_ID instead.
     * actionResult skips the visibility check and posts under the _result tag, so confirmations
     * still appear inside the open chat.
     */
    fun notifyMessage(context: Context, title: String, body: String, chatTarget: NotificationChatTarget? = null, destination: String? = null, notificationId: Int = (System.currentTimeMillis() % Int.MAX_VALUE).toInt(), actionResult: Boolean = false, senderName: String = title) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return
        // 应用正在前台且用户已停留在该会话：不重复弹系统通知
        if (!actionResult && chatTarget != null && isConversationVisible(chatTarget.convId)) return
        ensureChannel(context)
        val launch = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // 固定会话直开
            if (chatTarget != null) {
                putExtra("open_chat", true)
                putExtra("chat_conv_id", chatTarget.convId)
                putExtra("chat_target_id", chatTarget.targetId)
                putExtra("chat_is_group", chatTarget.isGroup)
                putExtra("chat_title", chatTarget.title)
                // A data URI unique to each conversation makes this Intent differ, under Intent
                // equality, from the intents of other conversations.
                data = android.net.Uri.Builder()
                    .scheme("telbenex")
                    .authority("chat")
                    .appendPath(chatTarget.convId.toString())
                    .build()
            }
            // 通用 destination 跳转（非聊天类通知）
            destination?.takeIf { it.isNotBlank() }?.let { safeDestination ->
                putExtra("open_destination", safeDestination)
                // The chat URI takes precedence: destination becomes the data only when there is
                // no chat target, although its extra is still added.
                if (chatTarget == null) {
                    data = android.net.Uri.Builder()
                        .scheme("telbenex")
                        .authority("destination")
                        .appendPath(safeDestination)
                        .build()
                }
            }
        }
        // For chats the request code is the hash of the conversation id, so each conversation
        // keeps one PendingIntent whose extras FLAG_UPDATE_CURRENT refreshes on every post; for
        // example, convId 42 hashes to 42.
        val contentIntent = PendingIntent.getActivity(
            context,
            chatTarget?.convId?.hashCode() ?: notificationId,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(com.telbenex.im.R.drawable.ic_call_notification)
            .setContentTitle(chatTarget?.title?.ifBlank { title.ifBlank { "兔工通" } } ?: title.ifBlank { "兔工通" })
            .setContentText(body.ifBlank { "你有一条新消息" })
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            // 静音策略：不响铃 + 不震动，仅在系统通知区显示/折叠
            .setSilent(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        // The MessagingStyle holds only this one message. Because reposting under the same tag
        // replaces the old notification, the user sees the latest message, not a history.
        if (chatTarget != null && !actionResult) {
            val currentUser = Person.Builder().setName("我").build()
            val sender = Person.Builder().setName(senderName.ifBlank { title.ifBlank { "新消息" } }).build()
            val style = NotificationCompat.MessagingStyle(currentUser)
                .setConversationTitle(chatTarget.title)
                .setGroupConversation(chatTarget.isGroup)
                .addMessage(body, System.currentTimeMillis(), sender)
            builder.setStyle(style)
            // setAuthenticationRequired makes the user unlock the device before a reply can be
            // sent from the lock screen.
            builder.addAction(
                NotificationCompat.Action.Builder(0, "回复", actionIntent(launch, context, chatTarget, "com.tuliao.im.REPLY", true))
                    .addRemoteInput(RemoteInput.Builder("reply_text").setLabel("输入回复").build())
                    .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                    .setAuthenticationRequired(true)
                    .build()
            )
            builder.addAction(
                NotificationCompat.Action.Builder(0, "标记已读", actionIntent(launch, context, chatTarget, "com.tuliao.im.READ", false))
                    .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
                    .build()
            )
        }
        val notification = builder.build()
        val managerCompat = NotificationManagerCompat.from(context)
        if (chatTarget == null) {
            managerCompat.notify(notificationId, notification)
        } else {
            // Posting again under the same tag and id replaces the conversation's existing
            // notification instead of adding a new one.
            managerCompat.notify("${chatNotificationTag(chatTarget.convId)}${if (actionResult) "_result" else ""}", CHAT_NOTIFICATION_ID, notification)
            // 若发出通知时用户已停留在该会话，随即取消该会话的通知
            if (!actionResult && isConversationVisible(chatTarget.convId)) {
                cancelConversation(context, chatTarget.convId)
            }
        }
    }

    private fun actionIntent(launch: Intent, context: Context, target: NotificationChatTarget, action: String, mutable: Boolean): PendingIntent {
        // Copying launch carries the chat extras and data to the receiver, and setClass sends it
        // to NotificationActionReceiver instead of the activity.
        val intent = Intent(launch).apply {
            setClass(context, NotificationActionReceiver::class.java)
            this.action = action
            putExtra("notification_account_id", AppContainer.sessionManager.uid)
            // The URI holds the account, conversation and action, so reply and read intents for
            // different chats or accounts stay distinct even though all of them use request code 0
            // with FLAG_UPDATE_CURRENT.
            data = android.net.Uri.parse("telbenex://notification/${AppContainer.sessionManager.uid}/${target.convId}/$action")
        }
        // Reply must be mutable so the system can add the RemoteInput text under reply_text.
        // Before Android S a PendingIntent is mutable by default, so 0 is passed; mark-read stays
        // immutable.
        val mutability = when {
            mutable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> PendingIntent.FLAG_MUTABLE
            mutable -> 0
            else -> PendingIntent.FLAG_IMMUTABLE
        }
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or mutability)
    }

    fun notifyActionResult(context: Context, target: NotificationChatTarget, text: String) {
        // Calls notifyMessage with actionResult set, so the result gets the _result tag and has no
        // actions and no MessagingStyle.
        notifyMessage(context, target.title, text, target, actionResult = true)
    }

    private fun chatNotificationTag(convId: Long): String {
        return "$CHAT_NOTIFICATION_TAG_PREFIX$convId"
    }
}
