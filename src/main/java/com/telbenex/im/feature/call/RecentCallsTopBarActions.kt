/*
 * Shows a 清空 button in the top bar that is enabled only when not busy and the call list is
 * non-empty.
 */
package com.telbenex.im.feature.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.telbenex.im.domain.model.RecentCall

@Composable
internal fun RowScope.RecentCallsTopBarActions(
    calls: State<List<RecentCall>>,
    clear: MutableState<List<String>?>,
    busy: State<Boolean>
) {
    TextButton(
        enabled = !busy.value && calls.value.isNotEmpty(),
        onClick = remember(calls) { { clear.value = calls.value.map { it.id } } },
        content = { Text("清空") }
    )
}
