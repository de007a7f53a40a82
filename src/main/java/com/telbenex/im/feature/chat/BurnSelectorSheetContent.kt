/*
 * Lays out a full-width column with a title, one tappable 48dp row per (seconds, label) option,
 * and a right-aligned cancel button. Tapping a row passes that option's seconds to onSelect, and
 * the button calls onDismiss. The row whose seconds equal current shows a check icon. The class is
 * itself a composable lambda, so an instance can be passed wherever content of type @Composable ()
 * -> Unit is expected.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * options holds (seconds, label) pairs in display order; current is compared to each seconds value
 * by equality, so every duplicate of it would get a check.
 */
internal class BurnSelectorSheetContent(
    private val options: List<Pair<Int, String>>,
    private val onDismiss: () -> Unit,
    private val onSelect: (Int) -> Unit,
    private val current: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
        ) {
                Text(
                    "阅后即焚时长",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                )
                // Rows follow list order; an empty list leaves only the title and the cancel
                // button. Selecting a row does not call onDismiss here.
                options.forEach { (seconds, label) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .clickable { onSelect(seconds) }
                            .padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) makes the label take the space left of the icon, so the check
                        // sits at the row's trailing edge.
                        Text(
                            label,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.weight(1f),
                        )
                        // If no option equals current, no row is checked.
                        if (current == seconds) {
                            Icon(Icons.Filled.Check, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                        }
                    }
                }
                // align(Alignment.End) is available because this sits in the Column's scope, and
                // it moves the button to the trailing edge.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .align(Alignment.End)
                        .padding(end = 8.dp),
                ) {
                    Text("取消")
                }
            }
    }
}
