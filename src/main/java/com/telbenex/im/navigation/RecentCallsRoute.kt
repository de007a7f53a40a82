/*
 * Connects the recent calls screen to navigation and outgoing calls. A call tap records the call
 * and the current uid/token pair, then asks for the microphone, plus the camera for video. The
 * result callback clears both records. It drops the result if the session has changed or a call is
 * already active; otherwise it shows a toast or starts the call.
 */
package com.telbenex.im.navigation

import android.Manifest
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.core.conversation.ConvIdUtil
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.rtc.CallMediaType
import com.telbenex.im.domain.model.RecentCall
import com.telbenex.im.feature.call.RecentCallsScreen
import com.telbenex.im.ui.feedback.AppMessages

internal class RecentCallsRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        val context: Context = LocalContext.current
        // While this is set, further call taps do nothing until the permission result arrives.
        val pendingCall = remember<MutableState<RecentCall?>> { mutableStateOf(null) }
        val pendingCallUser = remember<MutableState<Pair<Long, String?>?>> { mutableStateOf(null) }
        val permissionsLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
            { grants ->
                val call = pendingCall.value
                // This is the uid/token pair taken when the request was made, compared below with
                // the live session.
                val allowed = pendingCallUser.value
                // Both records are cleared before any check, so every result, including one that
                // is ignored, lets the user try another call.
                pendingCall.value = null
                pendingCallUser.value = null
                // Ignore results that belong to another session or arrive while a call is already active
                if (allowed != AppContainer.sessionManager.uid to AppContainer.sessionManager.token || AppContainer.callManager.state.value.active) {
                    return@rememberLauncherForActivityResult
                }
                // An empty grants map counts as a refusal, and so does any single false: a video
                // call with the microphone granted but the camera refused shows the toast.
                if (call == null || grants.isEmpty() || grants.values.any { !it }) {
                    AppMessages.toast(context, "需要麦克风或相机权限才能通话", Toast.LENGTH_SHORT).show()
                } else {
                    AppContainer.callManager.startOutgoing(call.peerUid, call.peerName, if (call.video) CallMediaType.Video else CallMediaType.Audio)
                }
            },
        )
        val onBack: () -> Unit = { navController.popBackStack() }
        val onOpenChat: (Long, String) -> Unit = { peerUid, peerName ->
            navController.navigate(
                Routes.chatRoom(convId = ConvIdUtil.privateConvId(AppContainer.sessionManager.uid, peerUid), targetId = peerUid, isGroup = false, title = peerName),
            )
        }
        val onOpenDetail: (Long) -> Unit = { peerUid ->
            navController.navigate(Routes.friendDetail(peerUid))
        }
        val onCall: (RecentCall) -> Unit = { call ->
            if (!AppContainer.callManager.state.value.active && pendingCall.value == null) {
                pendingCall.value = call
                pendingCallUser.value = AppContainer.sessionManager.uid to AppContainer.sessionManager.token
                permissionsLauncher.launch(if (call.video) arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA) else arrayOf(Manifest.permission.RECORD_AUDIO))
            }
        }
        RecentCallsScreen(onBack, onOpenChat, onOpenDetail, onCall)
    }
}
