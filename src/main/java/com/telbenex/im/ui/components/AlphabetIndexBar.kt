/*
 * Draws a vertical strip of index letters with an optional enlarged popup letter, and turns a
 * press-and-drag on the strip into letter selections. AlphabetIndexBar maps each touch's vertical
 * position to a letter through letterAt. It reports the press start, each change of letter and the
 * release through its callbacks. The bar keeps no selection state of its own: the caller passes
 * selected, pressed and popupLetter back in, so the highlight and the popup only change once the
 * caller updates them from those callbacks.
 */
package com.telbenex.im.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telbenex.im.ui.theme.telegramSecondaryText

@Composable
fun AlphabetIndexBar(
    letters: List<String>,
    selected: String?,
    modifier: Modifier = Modifier,
    pressed: Boolean = false,
    popupLetter: String? = null,
    onLetterSelected: (String) -> Unit,
    onPressStateChange: (Boolean) -> Unit = {},
) {
    // An empty list draws nothing, which also keeps letterAt from indexing into an empty list.
    if (letters.isEmpty()) return
    val haptic = LocalHapticFeedback.current
    // The pointer loop below restarts only when letters changes, so these holders let it call the
    // newest callbacks passed on recomposition rather than the ones captured when the loop
    // started.
    val updatedOnLetterSelected = androidx.compose.runtime.rememberUpdatedState(onLetterSelected)
    val updatedOnPressStateChange = androidx.compose.runtime.rememberUpdatedState(onPressStateChange)
    Box(modifier = modifier.fillMaxHeight()) {
        popupLetter?.let { LetterIndexPopup(letter = it) }
        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width(38.dp)
                .fillMaxHeight()
                .pointerInput(letters) {
                    // Per gesture, the first down reports a press and the letter under it, then
                    // each move onto a different letter reports that letter with a haptic tick.
                    awaitEachGesture {
                        // With requireUnconsumed = false, a down that another handler has already
                        // consumed still starts a gesture here.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        down.consume()
                        var current = letterAt(down.position.y, size.height, letters)
                        updatedOnPressStateChange.value(true)
                        updatedOnLetterSelected.value(current)
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        // drag returns once the tracked pointer lifts or its change is consumed
                        // elsewhere, and the release is then reported after it.
                        drag(down.id) { change ->
                            change.consume()
                            val next = letterAt(change.position.y, size.height, letters)
                            // Moves that stay within the same letter's band send no callback and
                            // no haptic tick.
                            if (next != current) {
                                current = next
                                updatedOnLetterSelected.value(next)
                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            }
                        }
                        updatedOnPressStateChange.value(false)
                    }
                },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                modifier = Modifier
                    .width(20.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (pressed) Color(0x11000000) else Color.Transparent)
                    .padding(vertical = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Each letter gets a fixed 16 dp row. The colour checks selected first, then
                // pressed, then falls back to the theme's secondary text colour.
                letters.forEach { letter ->
                    val isSelected = letter == selected
                    Text(
                        text = letter,
                        modifier = Modifier.height(16.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = when {
                            isSelected -> Color(0xFF07C160)
                            pressed -> Color(0xFF555555)
                            else -> telegramSecondaryText
                        },
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                    )
                }
            }
        }
    }
}

@Composable
private fun LetterIndexPopup(letter: String) {
    // This popup is only shown for a non-null letter, so the scale is 1 for any non-empty letter
    // and 0.85 for an empty string, animated between changes.
    val scale by animateFloatAsState(targetValue = if (letter.isNotEmpty()) 1f else 0.85f, label = "letter-popup")
    Box(
        modifier = Modifier.fillMaxHeight(),
        contentAlignment = Alignment.Center,
    ) {
    Box(
        modifier = Modifier
                .size(74.dp)
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                }
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xB3000000)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = letter,
            style = MaterialTheme.typography.headlineMedium,
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
        )
    }
    }
}

// Maps a vertical touch position within the bar to the letter under it.
private fun letterAt(y: Float, height: Int, letters: List<String>): String {
    // The position is measured against the full height of the touch column, not just the drawn
    // rows. For example, y = 150 on a 300 px bar with 26 letters gives 0.5 × 26 = 13, so the
    // letter at index 13. A y at or below the bottom edge gives 26, which is clamped to 25, and a
    // negative y is clamped to 0.
    val index = ((y / height) * letters.size).toInt().coerceIn(0, letters.lastIndex)
    return letters[index]
}
