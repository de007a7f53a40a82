/*
 * Turns a message held in composable state into a one-shot display. An enclosing composition may
 * provide LocalMessageSink to take the text. Without one, the text goes to an AppMessages toast.
 */
@file:JvmName("AppMessagesKt")

package com.telbenex.im.ui.feedback

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext

val LocalMessageSink: ProvidableCompositionLocal<((String) -> Unit)?> =
    staticCompositionLocalOf { null }

@Composable
fun MessageEffect(message: String?, onConsumed: () -> Unit = {}) {
    val context = LocalContext.current
    val sink = LocalMessageSink.current
    // Lets the running effect call the latest onConsumed without restarting.
    val consumeMessage by rememberUpdatedState(onConsumed)
    LaunchedEffect(message) {
        if (message == null) return@LaunchedEffect
        val normalized = UserMessageText.normalize(message)
        if (normalized.isNotBlank()) {
            sink?.invoke(normalized) ?: AppMessages.show(context, normalized)
        }
        // Runs even when normalization gave blank text, so cancelled messages are still cleared.
        consumeMessage()
    }
}
