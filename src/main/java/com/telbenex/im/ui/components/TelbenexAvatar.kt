/*
 * Draws round chat avatars in Compose. The avatar is either an image loaded through Coil or a
 * gradient disc showing one initial. The disc is shown when there is no image, while the image
 * loads and when loading fails. The two pure helpers derive the disc's colour and letter from the
 * trimmed title, so equal titles always look alike. The list variant places a system disc, a
 * bookmark disc or the regular avatar inside a 48dp slot. Guests never load an image and get a
 * fixed orange disc.
 */
package com.telbenex.im.ui.components

import android.icu.text.BreakIterator
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import coil.request.ImageRequest
import com.telbenex.im.core.config.ServerConfig
import com.telbenex.im.ui.theme.telegramBlue
import java.util.Locale

/**
 * Seven two-colour gradient pairs. Adding or reordering entries changes the colour that existing
 * titles map to, since avatarPaletteIndex reduces modulo this size.
 */
val avatarPalette = listOf(
    listOf(Color(0xFFFF885E), Color(0xFFFF516A)),
    listOf(Color(0xFFFFCD6A), Color(0xFFFFA85C)),
    listOf(Color(0xFF82B1FF), Color(0xFF665FFF)),
    listOf(Color(0xFFA0DE7E), Color(0xFF54CB68)),
    listOf(Color(0xFF00FCFD), Color(0xFF4ACCCD)),
    listOf(Color(0xFF72D5FD), Color(0xFF2A9EF1)),
    listOf(Color(0xFFE0A2F3), Color(0xFFD669ED))
)

/** Stable palette slot derived from the code points of the trimmed title. */
fun avatarPaletteIndex(title: String): Int {
    // Trimming makes " Ann " and "Ann" land on the same slot.
    val normalized = title.trim()
    var hash = 0
    var index = 0
    while (index < normalized.length) {
        val codePoint = normalized.codePointAt(index)
        // Reducing at each step keeps the hash small, so it cannot overflow and stays
        // non-negative. For "AB" it runs (0*31+65)%7=2, then (2*31+66)%7=128%7=2, giving slot 2.
        hash = (hash * 31 + codePoint) % avatarPalette.size
        // Stepping by charCount treats a surrogate pair, such as an emoji, as one code point
        // instead of two halves.
        index += Character.charCount(codePoint)
    }
    // An empty or blank title yields slot 0.
    return hash
}

/**
 * Returns the first user-perceived character of the trimmed title, or "?" when the title is blank.
 */
fun avatarInitial(title: String): String {
    val normalized = title.trim()
    if (normalized.isEmpty()) return "?"
    // A character BreakIterator keeps combining marks and multi-code-point emoji together, where
    // taking the first char would split them.
    val breaker = BreakIterator.getCharacterInstance(Locale.ROOT).apply { setText(normalized) }
    // The text is non-empty here, so the first boundary after the start is a real end offset.
    val end = breaker.next()
    return normalized.substring(0, end)
}

@Composable
fun TelbenexAvatar(
    avatarUrl: Any?,
    modifier: Modifier = Modifier,
    title: String = "",
    isGuest: Boolean = false
) {
    val context = LocalContext.current
    // Guests are flagged explicitly or by the "【访客】" title prefix and never load a remote avatar
    val isVisitor = isGuest || title.trim().startsWith("【访客】")
    // A picked local image (a Uri) is shown as it is; server paths are resolved against the origin.
    val resolvedUrl = if (isVisitor) null else if (avatarUrl is String?) ServerConfig.mediaUrl(avatarUrl) else avatarUrl
    // Size only caps the caller's modifier, so a size the caller sets earlier, such as 44dp, wins
    // over this 40dp default.
    Box(
        modifier = modifier
            .size(40.dp)
            .clip(CircleShape),
        contentAlignment = Alignment.Center
    ) {
        if (resolvedUrl == null) {
            AvatarFallback(name = title, isVisitor = isVisitor)
        } else {
            SubcomposeAsyncImage(
                model = remember(context, resolvedUrl) {
                    ImageRequest.Builder(context)
                        .data(resolvedUrl)
                        .crossfade(true)
                        .memoryCacheKey(resolvedUrl.toString())
                        .diskCacheKey(resolvedUrl.toString())
                        .build()
                },
                contentDescription = title,
                modifier = Modifier.fillMaxSize(),
                loading = { AvatarFallback(name = title) },
                success = { SubcomposeAsyncImageContent() },
                error = { AvatarFallback(name = title) },
                contentScale = ContentScale.Crop
            )
        }
    }
}

@Composable
private fun AvatarFallback(name: String, isVisitor: Boolean = false, isSystem: Boolean = false) {
    // System wins over visitor, which wins over the title's initial.
    val initial = remember(name, isVisitor, isSystem) {
        when {
            isSystem -> "系"
            isVisitor -> "访"
            else -> avatarInitial(name)
        }
    }
    // System and visitor discs use one colour twice, which gives a flat fill.
    val brush = remember(name, isVisitor, isSystem) {
        val colors = when {
            isSystem -> listOf(Color(0xFF3D7EFF), Color(0xFF3D7EFF))
            isVisitor -> listOf(Color(0xFFFF9800), Color(0xFFFF9800))
            else -> avatarPalette[avatarPaletteIndex(name)]
        }
        Brush.verticalGradient(colors)
    }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(brush),
        contentAlignment = Alignment.Center
    ) {
        val density = LocalDensity.current
        // The glyph is 42% of the shorter side, clamped to 10–88dp; a 44dp box gives 18.48dp.
        // Converting dp to sp through density keeps it tied to the box rather than the user's font
        // scale.
        val textSize = with(density) {
            (minOf(maxWidth, maxHeight) * 0.42f)
                .coerceIn(10.dp, 88.dp)
                .toSp()
        }
        Text(
            text = initial,
            color = Color.White,
            softWrap = false,
            maxLines = 1,
            style = TextStyle(
                fontSize = textSize,
                fontWeight = FontWeight.SemiBold,
                lineHeight = textSize,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
    }
}

@Composable
fun TelbenexListAvatar(
    avatarUrl: String?,
    title: String,
    isSavedMessages: Boolean = false,
    isGuest: Boolean = false,
    isSystem: Boolean = false
) {
    // The 44dp avatars leave a 2dp margin on each side of this 48dp slot.
    Box(
        modifier = Modifier.size(48.dp),
        contentAlignment = Alignment.Center
    ) {
        // A row flagged both system and saved messages shows the system avatar.
        when {
            isSystem -> SystemNotificationAvatar(
                modifier = Modifier.size(44.dp)
            )
            isSavedMessages -> SavedMessagesAvatar(
                modifier = Modifier.size(44.dp)
            )
            else -> TelbenexAvatar(
                avatarUrl = avatarUrl,
                modifier = Modifier.size(44.dp),
                title = title,
                isGuest = isGuest
            )
        }
    }
}

@Composable
fun SystemNotificationAvatar(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.size(40.dp).clip(CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // With isSystem set, the name only serves as a remember key and colour and letter are
        // fixed.
        AvatarFallback(name = "系统通知", isSystem = true)
    }
}

@Composable
fun SavedMessagesAvatar(modifier: Modifier = Modifier) {
    // Background comes after clip, so the blue fill stays inside the circle.
    Box(
        modifier = modifier.size(40.dp).clip(CircleShape).background(telegramBlue),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Filled.Bookmark, contentDescription = "我的收藏", tint = Color.White, modifier = Modifier.fillMaxSize(0.5f))
    }
}
