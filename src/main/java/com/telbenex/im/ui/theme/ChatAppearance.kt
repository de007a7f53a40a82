/*
 * Maps each chat appearance preset to a light and a dark palette, chooses between them by the
 * brightness of the Material surface color, and paints a tiled wallpaper behind a composable.
 * chatWallpaper reads themedPalette during composition. It builds the preset's outline path inside
 * drawWithCache so the path is reused across redraws until the size changes. On each draw it fills
 * the background and, for every preset except Classic, stamps that path and a small dot across a
 * staggered grid. LocalChatPalette passes a palette down the composition and falls back to the
 * Default preset's light palette.
 */
package com.telbenex.im.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import com.telbenex.im.domain.model.ChatAppearancePreset

/**
 * Light palettes set only the four base colors, so caption, text and both opacities come from the
 * ChatPalette defaults (pattern 0.10, dot 0.07).
 */
val ChatAppearancePreset.palette: ChatPalette
    get() = when (this) {
        ChatAppearancePreset.Classic -> ChatPalette(
            background = Color(0xFFFFFFFF),
            outgoing = Color(0xFFD8F9C6),
            incoming = Color(0xFFF0F2F5),
            accent = Color(0xFF30652A),
        )

        ChatAppearancePreset.Mint -> ChatPalette(
            background = Color(0xFFECF5EE),
            outgoing = Color(0xFFCDEDD9),
            incoming = Color(0xFFFFFFFF),
            accent = Color(0xFF2D6549),
        )

        ChatAppearancePreset.Sky -> ChatPalette(
            background = Color(0xFFEBF3FA),
            outgoing = Color(0xFFD2E8FC),
            incoming = Color(0xFFFFFFFF),
            accent = Color(0xFF315E88),
        )

        ChatAppearancePreset.Lavender -> ChatPalette(
            background = Color(0xFFF1EEF8),
            outgoing = Color(0xFFE2D9F5),
            incoming = Color(0xFFFFFFFF),
            accent = Color(0xFF655085),
        )

        ChatAppearancePreset.Peach -> ChatPalette(
            background = Color(0xFFFFF0EE),
            outgoing = Color(0xFFFADBD7),
            incoming = Color(0xFFFFFFFF),
            accent = Color(0xFF89544F),
        )

        ChatAppearancePreset.Sand -> ChatPalette(
            background = Color(0xFFF7F1E5),
            outgoing = Color(0xFFF0E0BC),
            incoming = Color(0xFFFFFFFF),
            accent = Color(0xFF786132),
        )
    }

/**
 * A static local does not track individual readers: providing a new palette recomposes the whole
 * subtree under the provider.
 */
val LocalChatPalette: ProvidableCompositionLocal<ChatPalette> =
    staticCompositionLocalOf { ChatAppearancePreset.Default.palette }

/**
 * Dark palettes set every field. All six share the same caption and text colors and the same
 * opacities (pattern 0.22, dot 0.12), which are higher than the light defaults.
 */
val ChatAppearancePreset.darkPalette: ChatPalette
    get() = when (this) {
        ChatAppearancePreset.Classic -> ChatPalette(
            background = Color(0xFF17212B),
            outgoing = Color(0xFF294A3C),
            incoming = Color(0xFF26333D),
            accent = Color(0xFF9ED5AF),
            caption = Color(0xFFBFC7CF),
            text = Color(0xFFF1F4F7),
            patternOpacity = 0.22f,
            dotOpacity = 0.12f,
        )

        ChatAppearancePreset.Mint -> ChatPalette(
            background = Color(0xFF14271F),
            outgoing = Color(0xFF28513E),
            incoming = Color(0xFF233A30),
            accent = Color(0xFF91D5AD),
            caption = Color(0xFFBFC7CF),
            text = Color(0xFFF1F4F7),
            patternOpacity = 0.22f,
            dotOpacity = 0.12f,
        )

        ChatAppearancePreset.Sky -> ChatPalette(
            background = Color(0xFF142333),
            outgoing = Color(0xFF294D70),
            incoming = Color(0xFF23374B),
            accent = Color(0xFF98C8F4),
            caption = Color(0xFFBFC7CF),
            text = Color(0xFFF1F4F7),
            patternOpacity = 0.22f,
            dotOpacity = 0.12f,
        )

        ChatAppearancePreset.Lavender -> ChatPalette(
            background = Color(0xFF241D32),
            outgoing = Color(0xFF49365F),
            incoming = Color(0xFF342C44),
            accent = Color(0xFFC6ADF0),
            caption = Color(0xFFBFC7CF),
            text = Color(0xFFF1F4F7),
            patternOpacity = 0.22f,
            dotOpacity = 0.12f,
        )

        ChatAppearancePreset.Peach -> ChatPalette(
            background = Color(0xFF2D1E22),
            outgoing = Color(0xFF603B43),
            incoming = Color(0xFF412C32),
            accent = Color(0xFFF0B1AD),
            caption = Color(0xFFBFC7CF),
            text = Color(0xFFF1F4F7),
            patternOpacity = 0.22f,
            dotOpacity = 0.12f,
        )

        ChatAppearancePreset.Sand -> ChatPalette(
            background = Color(0xFF292419),
            outgoing = Color(0xFF51472E),
            incoming = Color(0xFF3A3326),
            accent = Color(0xFFDFCA91),
            caption = Color(0xFFBFC7CF),
            text = Color(0xFFF1F4F7),
            patternOpacity = 0.22f,
            dotOpacity = 0.12f,
        )
    }

// Light palette on a light surface, dark palette otherwise.
val ChatAppearancePreset.themedPalette: ChatPalette
    /**
     * The getter is composable because it reads MaterialTheme.colorScheme. A white surface has
     * luminance 1.0 and picks palette. A luminance of exactly 0.5 fails the strict comparison and
     * picks darkPalette.
     */
    @Composable get() =
        if (MaterialTheme.colorScheme.surface.luminance() > 0.5f) palette else darkPalette

/**
 * composed lets the modifier read themedPalette in composition. The captured palette is fixed for
 * the draw lambdas until this block recomposes.
 */
fun Modifier.chatWallpaper(preset: ChatAppearancePreset): Modifier = composed {
    val palette = preset.themedPalette
    drawWithCache {
        // The grid spacing is the same in both directions, converted to pixels for the current
        // density.
        val tile = 84.dp.toPx()
        // Icons are stroked as outlines 1.2 dp wide, never filled.
        val stroke3 = Stroke(width = 1.2.dp.toPx())
        // Path coordinates are relative to an icon center at the origin, so one path can be
        // translated to every grid cell. Classic leaves the path empty, which is harmless because
        // onDrawBehind returns before drawing it.
        val icon = Path().apply {
            when (preset) {
                ChatAppearancePreset.Classic -> Unit
                // Two curves return to their starting point, and moveTo then starts a separate
                // open straight stroke.
                ChatAppearancePreset.Mint -> {
                    moveTo(-11f.dp.toPx(), 12f.dp.toPx())
                    cubicTo(-19f.dp.toPx(), -5f.dp.toPx(), -4f.dp.toPx(), -15f.dp.toPx(), 13f.dp.toPx(), -13f.dp.toPx())
                    cubicTo(16f.dp.toPx(), 3f.dp.toPx(), 5f.dp.toPx(), 17f.dp.toPx(), -11f.dp.toPx(), 12f.dp.toPx())
                    moveTo(-13f.dp.toPx(), 15f.dp.toPx())
                    lineTo(8f.dp.toPx(), -8f.dp.toPx())
                }
                ChatAppearancePreset.Sky -> {
                    moveTo(-16f.dp.toPx(), 7f.dp.toPx())
                    cubicTo(-25f.dp.toPx(), 5f.dp.toPx(), -22f.dp.toPx(), -8f.dp.toPx(), -12f.dp.toPx(), -7f.dp.toPx())
                    cubicTo(-10f.dp.toPx(), -21f.dp.toPx(), 10f.dp.toPx(), -21f.dp.toPx(), 12f.dp.toPx(), -7f.dp.toPx())
                    cubicTo(25f.dp.toPx(), -11f.dp.toPx(), 27f.dp.toPx(), 8f.dp.toPx(), 15f.dp.toPx(), 8f.dp.toPx())
                    lineTo(-16f.dp.toPx(), 7f.dp.toPx())
                }
                // This traces a closed four-pointed star with tips 16 dp out on each axis and
                // inner corners at 4 dp.
                ChatAppearancePreset.Lavender -> {
                    moveTo(0f, -16f.dp.toPx())
                    lineTo(4f.dp.toPx(), -4f.dp.toPx())
                    lineTo(16f.dp.toPx(), 0f)
                    lineTo(4f.dp.toPx(), 4f.dp.toPx())
                    lineTo(0f, 16f.dp.toPx())
                    lineTo(-4f.dp.toPx(), 4f.dp.toPx())
                    lineTo(-16f.dp.toPx(), 0f)
                    lineTo(-4f.dp.toPx(), -4f.dp.toPx())
                    close()
                }
                ChatAppearancePreset.Peach -> {
                    moveTo(0f, 13f.dp.toPx())
                    cubicTo(-29f.dp.toPx(), -2f.dp.toPx(), -12f.dp.toPx(), -22f.dp.toPx(), 0f, -9f.dp.toPx())
                    cubicTo(12f.dp.toPx(), -22f.dp.toPx(), 29f.dp.toPx(), -2f.dp.toPx(), 0f, 13f.dp.toPx())
                    close()
                }
                // Two parallel open wave strokes, each from -22 dp to 22 dp, sit 11 dp apart
                // vertically.
                ChatAppearancePreset.Sand -> {
                    moveTo(-22f.dp.toPx(), -5f.dp.toPx())
                    cubicTo(-8f.dp.toPx(), -19f.dp.toPx(), 8f.dp.toPx(), 9f.dp.toPx(), 22f.dp.toPx(), -5f.dp.toPx())
                    moveTo(-22f.dp.toPx(), 6f.dp.toPx())
                    cubicTo(-8f.dp.toPx(), -8f.dp.toPx(), 8f.dp.toPx(), 20f.dp.toPx(), 22f.dp.toPx(), 6f.dp.toPx())
                }
            }
        }
        // This block runs on every draw, with the cached tile, stroke and path, and draws before
        // the element's own content.
        onDrawBehind {
            drawRect(palette.background)
            // Classic shows only the plain background.
            if (preset == ChatAppearancePreset.Classic) return@onDrawBehind
            // The division truncates, but the loops below run over 0..columns and 0..rows
            // inclusive, adding one more stamp to cover the remainder. For example, with tile =
            // 210 px on a 1080 px width, columns = 5 and x runs 0..5, so the last stamp lands at
            // 1113 px on even rows, past the edge.
            val columns = (size.width / tile).toInt()
            val rows = (size.height / tile).toInt()
            // Every other row is shifted horizontally to stagger the pattern.
            for (y in 0..rows) {
                for (x in 0..columns) {
                    // Even rows shift right by 0.3 tile and odd rows by 0.8 tile, putting odd rows
                    // half a tile further right. Every row also drops 0.45 tile. With an 84 dp
                    // tile, row 0 starts at x = 25.2 dp and row 1 at x = 67.2 dp.
                    val offset = Offset(x * tile + (tile * if (y % 2 == 0) 0.3f else 0.8f), y * tile + tile * 0.45f)
                    // translate moves the origin to the cell center only for this block, so the
                    // origin-centered path lands at offset.
                    translate(offset.x, offset.y) {
                        drawPath(icon, palette.accent.copy(alpha = palette.patternOpacity), style = stroke3)
                    }
                    // The dot is drawn outside the translate, so it uses absolute coordinates. It
                    // has a 1.6 dp radius and sits 29 dp right of and 26 dp below each icon
                    // center.
                    drawCircle(palette.accent.copy(alpha = palette.dotOpacity), 1.6f.dp.toPx(), Offset(offset.x + 29f.dp.toPx(), offset.y + 26f.dp.toPx()))
                }
            }
        }
    }
}
