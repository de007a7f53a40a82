/*
 * Builds and draws the one-line preview of a conversation's last message. buildConversationPreview
 * formats the message with displayLastMessage and prefixes CONVERSATION_AT_FLAG when
 * payloadMentionsMe finds the user's uid, or the -1 everyone marker, in the JSON payload.
 * ConversationPreviewText later finds that flag and draws it bold in red. For groups,
 * withGroupSenderPreview stores a cleaned sender name, which the composable's senderName parameter
 * shows in blue ahead of the text.
 */
package com.telbenex.im.feature.chat

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.telbenex.im.data.repository.displayLastMessage
import com.telbenex.im.domain.model.Conversation
import com.telbenex.im.ui.theme.telbenexIconBlue

internal const val CONVERSATION_AT_FLAG = "[有人@你]"

/**
 * Only group messages that are not system messages, have non-blank text and have a positive sender
 * uid qualify; a null lastFromUid counts as 0 and fails.
 */
internal fun Conversation.hasGroupSenderPreview(): Boolean =
    isGroup && (lastFromUid ?: 0L) > 0L && lastMsg.isNotBlank() && !lastMsgType.startsWith("system", ignoreCase = true)

internal fun Conversation.withGroupSenderPreview(senderName: String): Conversation {
    if (!hasGroupSenderPreview()) return this
    // Collapses whitespace runs, so "Ann\n  Lee" becomes "Ann Lee"; a blank name falls back to a
    // label built from lastFromUid.
    val normalizedSender = senderName
        .replace(Regex("\\s+"), " ")
        .trim()
        .ifBlank { "用户$lastFromUid" }
    return copy(
        groupPreviewSender = normalizedSender,
    )
}

fun buildConversationPreview(
    type: String,
    payload: String,
    myUid: Long,
): String {
    val content = displayLastMessage(type, payload)
    // If the content already holds the flag, it is left as is so the prefix is not doubled.
    return if (content.contains(CONVERSATION_AT_FLAG) || !payloadMentionsMe(payload, myUid)) {
        content
    } else {
        "$CONVERSATION_AT_FLAG $content"
    }
}

internal fun payloadMentionsMe(payload: String, myUid: Long): Boolean {
    if (payload.isBlank()) return false
    // Malformed JSON, or a field of an unexpected shape that throws on conversion, is caught here
    // and yields false.
    return runCatching {
        val root = JsonParser.parseString(payload)
        if (!root.isJsonObject) return@runCatching false
        val obj = root.asJsonObject
        if (obj.get("atAll")?.asBoolean == true || obj.get("at_all")?.asBoolean == true) {
            return@runCatching true
        }
        // Both camelCase and snake_case spellings are tried; a key whose value is not an array
        // never matches.
        listOf("atList", "at_list", "mentions", "mentionIds", "atUids", "at_uids").any { key ->
            val value = obj.get(key) ?: return@any false
            value.elementMatchesMe(myUid)
        }
    }.getOrDefault(false)
}

private fun JsonElement.elementMatchesMe(myUid: Long): Boolean {
    if (!isJsonArray) return false
    // Each item gets its own runCatching, so one bad item does not stop later ones. For example,
    // [5, {"uid": 42}] with myUid 42 gives true.
    return asJsonArray.any { item ->
        runCatching {
            when {
                item.isJsonPrimitive && item.asJsonPrimitive.isNumber ->
                    item.asLong == -1L || item.asLong == myUid
                item.isJsonObject -> {
                    // "uid" takes precedence over "user_id"; -1 stands for everyone
                    val id = item.asJsonObject.get("uid")?.asLong
                        ?: item.asJsonObject.get("user_id")?.asLong
                    id == -1L || id == myUid
                }
                else -> false
            }
        }.getOrDefault(false)
    }
}

@Composable
fun ConversationPreviewText(
    preview: String,
    modifier: Modifier = Modifier,
    color: Color = Color(0xFF888888),
    senderName: String? = null,
) {
    val textStyle = MaterialTheme.typography.bodySmall.copy(letterSpacing = 0.3.sp, lineHeight = 20.sp)
    val flagStart = preview.indexOf(CONVERSATION_AT_FLAG)
    Text(
        modifier = modifier,
        text = buildAnnotatedString {
            if (!senderName.isNullOrBlank()) {
                withStyle(SpanStyle(color = telbenexIconBlue)) {
                    append(senderName)
                }
                append("：")
            }
            if (flagStart < 0) {
                // A blank preview is drawn as one space instead of empty text.
                append(preview.ifBlank { " " })
            } else {
                // For "[flag] hi", flagStart is 0 and the prefix is empty. The flag is drawn with
                // its own styled space, and trimStart drops the original space before "hi".
                append(preview.substring(0, flagStart))
                withStyle(SpanStyle(color = Color(0xFFFF5252), fontWeight = FontWeight.Bold)) {
                    append(CONVERSATION_AT_FLAG)
                    append(" ")
                }
                append(preview.substring(flagStart + CONVERSATION_AT_FLAG.length).trimStart())
            }
        },
        style = textStyle,
        color = color,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
