/*
 * Shows the add-friend page, with a search entry, the signed-in user's account name from the
 * session profile, and rows for scanning a code and showing the user's own code. The screen keeps
 * no state of its own. Every action is handed to one of the caller's four callbacks, so navigation
 * stays with the caller. The account line follows the profile as it changes.
 */
package com.telbenex.im.feature.friend

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.ui.components.TelbenexBackTopBar
import com.telbenex.im.ui.components.TelbenexMenuRow
import com.telbenex.im.ui.components.TelbenexSearchEntry
import com.telbenex.im.ui.theme.telbenexIconBlue
import com.telbenex.im.ui.theme.telbenexIconTeal

/** 添加朋友：按账号搜索、扫一扫、我的二维码。 */
@Composable
fun AddFriendScreen(
    onBack: () -> Unit,
    onSearchFriend: () -> Unit,
    onScanQr: () -> Unit,
    onMyQrCode: () -> Unit,
) {
    // collectAsState redraws the account line whenever the session's profile StateFlow emits a new
    // value.
    val profile by AppContainer.sessionManager.profile.collectAsState()
    // The Scaffold's inner padding is applied after the background, so the background fills the
    // whole screen while the content sits below the top bar.
    Scaffold(topBar = { TelbenexBackTopBar("添加朋友", onBack) }) { padding ->
        Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(padding)) {
            Box(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(horizontal = 12.dp, vertical = 10.dp)) {
                // Tapping the entry hands off to onSearchFriend.
                TelbenexSearchEntry(onClick = onSearchFriend)
            }
            Text(
                "我的账号：${profile.username}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp, horizontal = 16.dp),
            )
            // Both rows only forward taps. Each supporting line describes its action beneath the
            // title.
            TelbenexMenuRow("扫一扫", icon = Icons.Filled.QrCodeScanner, iconTint = telbenexIconBlue, supporting = "扫描二维码名片", onClick = onScanQr)
            TelbenexMenuRow("我的二维码", icon = Icons.Filled.QrCode, iconTint = telbenexIconTeal, supporting = "让对方扫码添加我", onClick = onMyQrCode)
            // Leaves a 12dp gap below the last row.
            Spacer(Modifier.height(12.dp))
        }
    }
}
