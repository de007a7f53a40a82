package com.telbenex.im.core.notification

import android.content.Context
import androidx.core.content.edit

/**
 * Text typed into a notification's reply box, kept per account and conversation until the send
 * call returns, so a reply that could not be sent is not lost.
 */
object NotificationReplyDrafts {
    private const val PREFS = "notification_reply_drafts"

    fun save(context: Context, accountId: Long, convId: Long, text: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit { putString("$accountId:$convId", text) }
    }

    fun take(context: Context, accountId: Long, convId: Long): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val key = "$accountId:$convId"
        return prefs.getString(key, null).also { prefs.edit { remove(key) } }
    }
}
