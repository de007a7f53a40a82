/*
 * Draws a full-screen, centred error view that shows the given message and offers recovery
 * buttons. The reload button appears only while `unavailable` is false. The external-browser
 * button is always shown. Both buttons call back into the activity and pass along the shared error
 * and address state.
 */
package com.telbenex.im.feature.browser

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun BrowserErrorContent(
    message: String,
    activity: BrowserActivity,
    unavailable: MutableState<Boolean>,
    error: MutableState<String?>,
    currentUrl: MutableState<String>,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(message)
        if (!unavailable.value) {
            // The state holders themselves are passed, not their values, so the activity can read
            // and change them when the retry runs.
            TextButton(onClick = { activity.retryCurrentAddress(error, currentUrl) }) {
                Text("重新加载")
            }
        }
        // `currentUrl.value` is read when the button is clicked, so it opens the latest address
        // rather than the one shown when this was composed.
        TextButton(onClick = { activity.openExternal(currentUrl.value) }) {
            Text("在外部浏览器打开")
        }
    }
}
