/*
 * Shows a modal dialog with the sticker packs as tabs and the chosen pack's stickers in a
 * four-column grid. Tapping a sticker passes its url, width and height to onSendSticker and then
 * calls onDismiss. The pack list is read once from StickerConfig. The starting tab comes from
 * selectedPackId, and tab clicks change a local selectedIndex state that both the TabRow and the
 * grid read. StickerPickerItem draws one tile and forwards its click.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.telbenex.im.core.sticker.StickerConfig
import com.telbenex.im.core.sticker.StickerItem

@Composable
fun StickerPickerDialog(
    selectedPackId: String?,
    onDismiss: () -> Unit,
    onSendSticker: (String, Int, Int) -> Unit
) {
    // With no keys, remember keeps the first result while the dialog stays in composition, so
    // packs changed later appear only when the dialog is shown again.
    val packs = remember { StickerConfig.packs() }
    val initialIndex = remember(selectedPackId, packs) {
        // A null or unknown selectedPackId makes indexOfFirst return -1, which takeIf turns into
        // null, so the first tab opens. A match at position 2 opens tab 2.
        packs.indexOfFirst { it.packId == selectedPackId }.takeIf { it >= 0 } ?: 0
    }
    // Keyed on initialIndex, so a new selectedPackId that resolves to a different tab resets the
    // selection. Otherwise the user's tab choice survives recomposition.
    var selectedIndex by remember(initialIndex) { mutableStateOf(initialIndex) }
    // getOrNull covers an index outside the list. With no packs at all, selectedPack is null and
    // the grid stays empty.
    val selectedPack = packs.getOrNull(selectedIndex) ?: packs.firstOrNull()

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 2.dp,
            shadowElevation = 12.dp
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "发送表情",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
                    modifier = Modifier.padding(horizontal = 18.dp)
                )
                Spacer(modifier = Modifier.height(10.dp))
                TabRow(
                    selectedTabIndex = selectedIndex,
                    containerColor = MaterialTheme.colorScheme.surface,
                    contentColor = MaterialTheme.colorScheme.primary
                ) {
                    // Tabs follow the order of packs, and a tab's position is its selection value,
                    // so that order decides which pack each index opens.
                    packs.forEachIndexed { index, pack ->
                        Tab(
                            selected = selectedIndex == index,
                            onClick = { selectedIndex = index },
                            text = {
                                Text(
                                    text = pack.title,
                                    color = if (selectedIndex == index) {
                                        MaterialTheme.colorScheme.primary
                                    } else {
                                        MaterialTheme.colorScheme.onSurfaceVariant
                                    },
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        )
                    }
                }

                // The fixed 336dp height keeps the dialog the same size whether a pack has few or
                // many stickers, and the grid scrolls inside that height.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(4),
                    modifier = Modifier
                        .height(336.dp)
                        .background(MaterialTheme.colorScheme.background),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // orEmpty turns a missing pack into an empty list, so the grid renders nothing
                    // instead of failing.
                    val stickers = selectedPack?.stickers.orEmpty()
                    // The key joins packId and stickerId. Each pair must be unique within the
                    // shown list, because the lazy grid does not accept duplicate keys.
                    items(
                        stickers,
                        key = { sticker -> "${sticker.packId}-${sticker.stickerId}" }
                    ) { sticker ->
                        StickerPickerItem(
                            sticker = sticker,
                            onClick = {
                                onSendSticker(sticker.url, sticker.width, sticker.height)
                                onDismiss()
                            }
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun StickerPickerItem(
    sticker: StickerItem,
    onClick: () -> Unit
) {
    // Passing onClick to Surface makes the whole rounded tile the touch target, not just the
    // image.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.72f),
        tonalElevation = 1.dp
    ) {
        // The 72dp box minus 8dp padding on each side leaves 56dp, which is exactly the image size
        // set below.
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(14.dp))
                .padding(8.dp),
            contentAlignment = Alignment.Center
        ) {
            // Coil loads the url asynchronously. Fit scales the image to lie within the 56dp
            // square while keeping its aspect ratio.
            AsyncImage(
                model = sticker.url,
                contentDescription = "表情",
                modifier = Modifier.size(56.dp),
                contentScale = ContentScale.Fit
            )
        }
    }
}
