/*
 * Renders a chat link as a tappable card that loads a preview for the URL through
 * AppContainer.linkPreviews and shows one of three layouts. While loading it shows a skeleton.
 * When the preview has content it shows a title, description and host column with an optional
 * thumbnail. When there is nothing to show it falls back to a compact one-line host row. The
 * preview and loading state are keyed on both the URL and the session uid, so a new link or a
 * different signed-in user resets the state and reruns the load.
 */
package com.telbenex.im.feature.chat.components

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage
import coil.request.ImageRequest

import com.telbenex.im.core.config.ServerConfig
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.data.repository.ChatLinkPreview
import com.telbenex.im.ui.theme.LocalChatPalette

import java.net.URI
import java.util.concurrent.CancellationException

@Composable
fun ChatLinkPreviewCard(url: String, enabled: Boolean, onOpen: () -> Unit, onLongClick: () -> Unit) {
    val context = LocalContext.current
    val palette = LocalChatPalette.current
    val uid = AppContainer.sessionManager.uid
    // Keyed on url and uid, so changing either discards the old preview instead of showing it
    // under the new key.
    val preview = remember(url, uid) { mutableStateOf<ChatLinkPreview?>(null) }
    val loading = remember(url, uid) { mutableStateOf(true) }
    // Rethrowing cancellation lets the effect stop when the card leaves composition or its keys
    // change. Any other failure clears the preview, which drops the card to the compact layout,
    // and the finally block ends loading in every case.
    LaunchedEffect(url, uid) {
        loading.value = true
        try { preview.value = AppContainer.linkPreviews.load(url) } catch (e: CancellationException) { throw e } catch (_: Exception) { preview.value = null } finally { loading.value = false }
    }
    // A malformed URL or one without a host gives an empty string instead of throwing.
    val host = remember(url) { runCatching { URI(url).host }.getOrNull().orEmpty() }
    // Content means a non-blank title, a non-blank description or any image key, so a preview with
    // only blank text and no image counts as empty.
    val hasContent = preview.value?.title.isNullOrBlank().not() || preview.value?.description.isNullOrBlank().not() || preview.value?.imageKey != null
    // Loading keeps the tall height so the card does not shrink and then grow again when content
    // arrives. At fontScale 1.3 a content card is 156dp, while scales below 1 stay at 120dp.
    val baseHeight = if (loading.value || hasContent) 120f else 48f
    // Scale the card height with the font size, but never below the base height.
    val cardHeight = (baseHeight * LocalDensity.current.fontScale.coerceAtLeast(1f)).dp
    Row(
        modifier = Modifier
            .widthIn(max = 240.dp)
            .fillMaxWidth()
            .animateContentSize()
            .height(cardHeight)
            .clip(RoundedCornerShape(8.dp))
            .background(palette.accent.copy(alpha = 0.07f))
            .combinedClickable(enabled = enabled, onLongClick = onLongClick, onClick = onOpen)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The compact layout appears only after loading has finished with nothing to show.
        if (!loading.value && !hasContent) {
            Icon(Icons.Default.Link, null, Modifier.size(20.dp), tint = palette.accent)
            Text(host, Modifier.weight(1f), color = palette.text, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("打开", color = palette.accent, fontSize = 12.sp)
        } else Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Skeleton bars appear only while loading with no earlier preview. Otherwise the text
            // column renders, with the host and a fixed caption standing in for blank fields.
            if (loading.value && preview.value == null) {
                Box(Modifier.fillMaxWidth(0.85f).height(14.dp).background(palette.caption.copy(alpha = 0.12f)))
                Box(Modifier.fillMaxWidth(0.65f).height(12.dp).background(palette.caption.copy(alpha = 0.08f)))
                Text("正在加载网页信息…", color = palette.caption, fontSize = 11.sp)
            } else {
                // minLines of 2 reserves two lines for the title and the description, so their
                // height stays fixed inside the fixed card height.
                Text(preview.value?.title?.ifBlank { host } ?: host, color = palette.text, fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp, maxLines = 2, minLines = 2, overflow = TextOverflow.Ellipsis)
                Text(preview.value?.description?.ifBlank { "点击打开网页" } ?: "点击打开网页", color = palette.caption, fontSize = 12.sp, lineHeight = 16.sp, maxLines = 2, minLines = 2, overflow = TextOverflow.Ellipsis)
                Text(host, color = palette.accent, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        preview.value?.imageKey?.let { imageKey ->
            val request = remember(imageKey, uid) {
                runCatching {
                    ImageRequest.Builder(context)
                    .data(ServerConfig.apiBase.trimEnd('/') + "/links/preview/image/$imageKey")
                    .addHeader("Authorization", "Bearer ${AppContainer.sessionManager.token.orEmpty()}")
                    .build()
                }.getOrNull()
            }
            request?.let {
                AsyncImage(it, null, Modifier.size(56.dp).clip(RoundedCornerShape(5.dp)), contentScale = ContentScale.Crop)
            }
        }
    }
}
