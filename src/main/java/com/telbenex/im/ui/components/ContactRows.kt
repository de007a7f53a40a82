/*
 * Draws three kinds of contact rows with one look: full width, surface background, 16 by 8 dp
 * padding, a 40 dp leading visual and a 12 dp gap. TelbenexListRow and CompactContactRow both hand
 * off to the private ContactRowContent. They differ in the tag and grey line they pass and in
 * whether the row reacts to taps. ContactShortcutRow lays out its own row: a coloured icon tile, a
 * title and an optional dot.
 */
package com.telbenex.im.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.clickable
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Avatar, name with its account tag, and one grey line under it. */
@Composable
private fun ContactRowContent(
    avatar: String?,
    title: String,
    tag: String?,
    supporting: String?,
    modifier: Modifier,
) {
    // The caller's modifier comes first, so a click handler it carries (as CompactContactRow's
    // combinedClickable does) covers the whole row, padding included.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TelbenexAvatar(avatar, Modifier.size(40.dp), title)
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the text column all the width left after the avatar, so long names and
        // lines are cut to fit rather than widening the row.
        Column(Modifier.weight(1f)) {
            AccountStatusName(text = title, tag = tag, style = MaterialTheme.typography.bodyLarge)
            // Null, empty or whitespace-only text drops the second line, leaving the name alone in
            // the row.
            if (!supporting.isNullOrBlank()) {
                Text(
                    supporting,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
fun TelbenexListRow(
    avatar: String?,
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
) {
    // No tag is ever shown here, and the row only reacts to taps if the caller's modifier adds a
    // click handler.
    ContactRowContent(avatar, title, null, subtitle, modifier)
}

/**
 * moodOrType is the account tag beside the name; the grey line shows supporting text, else the
 * presence label.
 */
@Composable
fun CompactContactRow(
    avatar: String?,
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    moodOrType: String? = null,
    statusLabel: String? = null,
    supporting: String? = null,
    onLongClick: (() -> Unit)? = null,
) {
    // The grey line falls back to statusLabel only when supporting is null: supporting = "" beats
    // statusLabel, then fails the blank check, so no second line shows. With onLongClick null only
    // plain taps are handled.
    ContactRowContent(
        avatar = avatar,
        title = title,
        tag = moodOrType,
        supporting = supporting ?: statusLabel,
        modifier = modifier.combinedClickable(onLongClick = onLongClick, onClick = onClick),
    )
}

@Composable
fun ContactShortcutRow(
    icon: ImageVector,
    title: String,
    accentColor: Color,
    showDot: Boolean,
    onClick: () -> Unit,
) {
    // Clickable sits before padding, so the padding area also takes the tap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)).background(accentColor),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(22.dp))
        }
        Spacer(Modifier.width(12.dp))
        // The weighted title fills the middle, pushing the dot to the trailing edge.
        Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // An 8 dp circle in the theme's error colour, shown only while showDot is true.
        if (showDot) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(MaterialTheme.colorScheme.error))
        }
    }
}
