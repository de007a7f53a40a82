/*
 * Handles the mark-read and inline-reply actions from chat notifications. Each broadcast is
 * checked against the logged-in account and deduplicated by its data URI, then handled in a
 * background coroutine that first waits briefly for the websocket to connect. A reply is saved as
 * a draft, sent, and its status watched before deciding whether to post a result notice; every
 * path ends in the finally block.
 */
package com.telbenex.im.core.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import com.telbenex.im.core.di.AppContainer
import java.util.Collections
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val target = intent.notificationChatTargetOrNull() ?: return
        val accountId = intent.getLongExtra(EXTRA_ACCOUNT_ID, 0)
        // The broadcast is dropped if the account extra is missing (it defaults to 0), belongs to
        // another account, or no session is logged in.
        if (accountId <= 0 ||
            accountId != AppContainer.sessionManager.uid ||
            AppContainer.sessionManager.loggedIn.value != true
        ) return
        val key = intent.data?.toString() ?: return
        // A second tap with the same data URI is ignored while the first is still running; the key
        // is removed in the finally block.
        if (!running.add(key)) return
        if (intent.action == ACTION_REPLY) {
            TelbenexNotificationHelper.cancelConversation(context, target.convId)
        }
        // goAsync keeps the broadcast alive past onReceive; finish() in the finally block must run
        // on every path.
        val pending = goAsync()
        AppContainer.launchBackground {
            try {
                // A timeout yields null, so connected is true only if the connection came up
                // within 3 seconds.
                val connected = withTimeoutOrNull(3_000) {
                    AppContainer.wsClient.connect(false)
                    AppContainer.wsClient.connected.first { it }
                } == true
                // The session may have switched accounts during the wait, so nothing is done for a
                // stale account.
                if (accountId != AppContainer.sessionManager.uid) return@launchBackground
                when (intent.action) {
                    ACTION_READ -> {
                        if (!connected) {
                            TelbenexNotificationHelper.notifyActionResult(context, target, "暂时无法连接，请进入聊天后重试")
                            return@launchBackground
                        }
                        AppContainer.chatRepository.markConversationRead(target.convId)
                        TelbenexNotificationHelper.cancelConversation(context, target.convId)
                    }
                    ACTION_REPLY -> {
                        val text = RemoteInput.getResultsFromIntent(intent)
                            ?.getCharSequence(REPLY_TEXT)
                            ?.toString()
                            ?.trim()
                            .orEmpty()
                        if (text.isBlank()) return@launchBackground
                        // The draft is saved before sending, so the text survives if the socket is
                        // down or the send throws.
                        NotificationReplyDrafts.save(context, accountId, target.convId, text)
                        if (!connected) {
                            TelbenexNotificationHelper.notifyActionResult(context, target, "发送失败，点击进入聊天继续编辑")
                            return@launchBackground
                        }
                        val messageId = AppContainer.chatRepository.sendNotificationReply(
                            target = target,
                            text = text,
                            accountId = accountId,
                        )
                        // The draft is removed only after sendNotificationReply returns without
                        // throwing.
                        NotificationReplyDrafts.take(context, accountId, target.convId)
                        val deliveredStatuses = setOf("sent", "read", "failed")
                        // A timeout leaves result null, which falls to the else branch below.
                        val result = withTimeoutOrNull(4_000) {
                            AppContainer.chatRepository.observeMessages(target.convId).first { messages ->
                                messages.any { it.msgId == messageId && it.status in deliveredStatuses }
                            }
                        }
                        if (accountId != AppContainer.sessionManager.uid) return@launchBackground
                        when (result?.firstOrNull { it.msgId == messageId }?.status) {
                            "sent", "read" -> Unit
                            "failed" -> TelbenexNotificationHelper.notifyActionResult(context, target, "发送失败，请打开聊天查看")
                            else -> TelbenexNotificationHelper.notifyActionResult(context, target, "正在确认发送结果，请打开聊天查看")
                        }
                    }
                }
            } catch (e: Exception) {
                // Failures are reported only while the same account is still signed in.
                if (accountId == AppContainer.sessionManager.uid) {
                    TelbenexNotificationHelper.notifyActionResult(context, target, "操作失败，点击进入聊天重试")
                }
            } finally {
                running.remove(key)
                pending.finish()
            }
        }
    }

    companion object {
        // Intent data URIs of actions currently being handled, to drop duplicate taps
        private val running = Collections.synchronizedSet(mutableSetOf<String>())
        const val ACTION_READ = "com.tuliao.im.READ"
        const val ACTION_REPLY = "com.tuliao.im.REPLY"
        const val REPLY_TEXT = "reply_text"
        const val EXTRA_ACCOUNT_ID = "notification_account_id"
    }
}
