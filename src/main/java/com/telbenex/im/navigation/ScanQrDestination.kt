/*
 * Shows the QR scanner as a destination and passes each scanned raw string to handleScannedQr,
 * together with one callback per result kind. The Context is held only so that a toast can be
 * shown when a code is not recognised.
 */
package com.telbenex.im.navigation

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.feature.scan.ScanQRCodeScreen
import com.telbenex.im.ui.feedback.AppMessages

class ScanQrDestination(
    private val navController: NavHostController,
    private val context: Context,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // User and group results pop up to scanQr inclusively, so back from the detail page skips
        // the scanner. A PC-login result leaves the scanner on the stack, and unrecognised content
        // stays on the scanner with a fixed toast.
        ScanQRCodeScreen(
            onBack = { navController.popBackStack() },
            onQrScanned = { raw ->
                handleScannedQr(
                    raw = raw,
                    onPcLogin = { qrId -> navController.navigate(Routes.pcLoginConfirm(qrId)) },
                    onUser = { id -> navController.navigate(Routes.friendDetail(id)) { popUpTo("scanQr") { inclusive = true } } },
                    onGroup = { id -> navController.navigate(Routes.groupDetail(id, "群聊")) { popUpTo("scanQr") { inclusive = true } } },
                    onUnknown = { AppMessages.toast(context, "无法识别此二维码", 0).show() },
                )
            },
            onMyQrCode = { navController.navigate("myQrCode") },
        )
    }
}
