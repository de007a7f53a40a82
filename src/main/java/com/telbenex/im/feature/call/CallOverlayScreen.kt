/*
 * Renders one CallUiState snapshot and keeps no call state of its own, so every change arrives as
 * a new state from the caller. The minimized branch returns before the back handler and permission
 * launcher are set up. Otherwise the phase decides the control set. Accepting checks the needed
 * runtime permissions before calling onAccept and asks for any that are missing.
 */
package com.telbenex.im.feature.call

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.rtc.CallPhase
import com.telbenex.im.core.rtc.CallUiState
import com.telbenex.im.ui.components.TelbenexAvatar
import com.telbenex.im.ui.feedback.AppMessages

/**
 * 通话浮层：来电、呼出与通话中三种状态，最小化后收成右上角的小条，点击恢复。
 * Every action goes to the caller; only the video views are taken from the call manager, which
 * owns the RTC engine they render.
 */
@Composable
fun CallOverlayScreen(
    state: CallUiState,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    onCancelOrHangup: () -> Unit,
    onToggleMic: () -> Unit,
    onToggleSpeaker: () -> Unit,
    onToggleCamera: () -> Unit,
    onSwitchCamera: () -> Unit,
    onMinimize: () -> Unit,
    onRestore: () -> Unit,
) {
    val context = LocalContext.current
    // In a call the status is elapsed minutes and seconds: 125 seconds gives 02:05. Minutes are
    // not capped at 59, so 6000 seconds shows 100:00. Other phases show the status text from the
    // state.
    val statusText = if (state.phase == CallPhase.InCall) {
        "%02d:%02d".format(state.seconds / 60, state.seconds % 60)
    } else {
        state.status
    }
    // The bar shows the same status text, and tapping it calls onRestore. Because of the early
    // return, no BackHandler is registered while minimized, so back goes to the screen beneath.
    if (state.minimized) {
        Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing), contentAlignment = Alignment.TopEnd) {
            Row(
                modifier = Modifier
                    .padding(12.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color(0xFF1FAE5B))
                    .clickable(onClick = onRestore)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(if (state.isVideo) Icons.Filled.Videocam else Icons.Filled.Call, contentDescription = "恢复通话", tint = Color.White)
                Spacer(Modifier.width(6.dp))
                Text(statusText, color = Color.White, style = MaterialTheme.typography.labelLarge)
            }
        }
        return
    }
    // Back leaves the call running in the small bar instead of navigating under the overlay.
    BackHandler(onBack = onMinimize)
    // Answering needs the microphone, a video call the camera too; the result is re-checked so a
    // refusal never joins a silent call.
    val required = if (state.isVideo) {
        arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    } else {
        arrayOf(Manifest.permission.RECORD_AUDIO)
    }
    // Only a non-empty result with every permission granted calls onAccept. An empty map, as from
    // a cancelled request, counts as a refusal.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.isNotEmpty() && grants.values.all { it }) {
            onAccept()
        } else {
            AppMessages.toast(context, "接听需要麦克风权限，视频通话还需要相机权限", Toast.LENGTH_LONG).show()
        }
    }
    // Current grants are checked first, so once everything needed is granted the system dialog is
    // skipped and onAccept runs at once.
    val accept = {
        if (required.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
            onAccept()
        } else {
            permissions.launch(required)
        }
    }
    // Surface stacks its children, so the video views drawn first lie under the controls column.
    Surface(Modifier.fillMaxSize(), color = Color(0xFF1C1C1E), contentColor = Color.White) {
        // The ringing side has not joined yet, so it shows no video.
        if (state.isVideo && state.phase != CallPhase.Ringing) CallVideoViews(state)
        Column(
            modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(Modifier.fillMaxWidth()) {
                IconButton(onClick = onMinimize) {
                    Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "最小化", tint = Color.White)
                }
            }
            Spacer(Modifier.height(32.dp))
            // No image URL is passed, so the avatar is built from the peer name alone.
            TelbenexAvatar(null, Modifier.size(88.dp), state.peerName)
            Spacer(Modifier.height(16.dp))
            Text(state.peerName, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(8.dp))
            // While ringing, the seconds left to answer follow the status, for example the status
            // text and then 25s.
            Text(
                if (state.phase == CallPhase.Ringing) "$statusText ${state.incomingLeft}s" else statusText,
                style = MaterialTheme.typography.bodyMedium,
                color = Color.White.copy(alpha = 0.75f),
            )
            Spacer(Modifier.weight(1f))
            // Ringing is the incoming side before answering. Every other phase, outgoing or
            // connected, gets the media controls and one end button.
            if (state.phase == CallPhase.Ringing) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    CallControl(Icons.Filled.CallEnd, "拒绝", Color(0xFFE53935), onReject)
                    // Accept goes through the permission check above rather than straight to
                    // onAccept.
                    CallControl(if (state.isVideo) Icons.Filled.Videocam else Icons.Filled.Call, "接听", Color(0xFF1FAE5B), accept)
                }
            } else {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    // A control is drawn lit when its flag is true. So the mic button lights when
                    // muted, the camera button when the camera is off, and the speaker button when
                    // it is on.
                    CallControl(
                        if (state.micMuted) Icons.Filled.MicOff else Icons.Filled.Mic,
                        if (state.micMuted) "取消静音" else "静音",
                        controlColor(state.micMuted),
                        onToggleMic,
                    )
                    CallControl(
                        if (state.speakerOn) Icons.AutoMirrored.Filled.VolumeUp else Icons.AutoMirrored.Filled.VolumeOff,
                        if (state.speakerOn) "扬声器已开" else "扬声器",
                        controlColor(state.speakerOn),
                        onToggleSpeaker,
                    )
                    if (state.isVideo) {
                        CallControl(
                            if (state.cameraMuted) Icons.Filled.VideocamOff else Icons.Filled.Videocam,
                            if (state.cameraMuted) "打开摄像头" else "关闭摄像头",
                            controlColor(state.cameraMuted),
                            onToggleCamera,
                        )
                        CallControl(Icons.Filled.Cameraswitch, "翻转", controlColor(false), onSwitchCamera)
                    }
                }
                Spacer(Modifier.height(24.dp))
                // The end button is labelled hang up in a call and cancel otherwise; both labels
                // call onCancelOrHangup.
                CallControl(
                    Icons.Filled.CallEnd,
                    if (state.phase == CallPhase.InCall) "挂断" else "取消",
                    Color(0xFFE53935),
                    onCancelOrHangup,
                )
            }
        }
    }
}

/**
 * Example: controlColor(true) is white at 0.9 alpha, and CallControl draws a black icon on it.
 * controlColor(false) is white at 0.18 alpha and keeps a white icon.
 */
private fun controlColor(on: Boolean) = if (on) Color.White.copy(alpha = 0.9f) else Color.White.copy(alpha = 0.18f)

@Composable
private fun CallControl(icon: ImageVector, label: String, color: Color, onClick: () -> Unit) {
    // The label is part of the button, so the whole control takes the tap.
    Column(Modifier.clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier.size(64.dp).clip(CircleShape).background(color),
            contentAlignment = Alignment.Center,
        ) {
            // A light button carries a dark icon, so a switched-on control reads at a glance.
            Icon(icon, contentDescription = null, tint = if (color.alpha > 0.5f && color.red > 0.8f && color.green > 0.8f) Color.Black else Color.White)
        }
        Spacer(Modifier.height(6.dp))
        Text(label, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * The peer fills the screen and the own camera sits in a corner. Views are made and bound once per
 * call; the engine keeps them and binds them again after it joins.
 */
@Composable
private fun CallVideoViews(state: CallUiState) {
    // The call manager is taken from the app container rather than passed in, since it owns the
    // views it binds.
    val callManager = AppContainer.callManager
    Box(Modifier.fillMaxSize()) {
        // factory runs only when this AndroidView enters composition, so the remote view is
        // created then and bound under the peer uid as a string. If createRenderView returns null,
        // a plain View is bound in its place.
        AndroidView(
            factory = { ctx ->
                (callManager.createRenderView(ctx) ?: View(ctx)).also { callManager.bindRemoteView(state.peerUid.toString(), it) }
            },
            modifier = Modifier.fillMaxSize(),
        )
        // Muting the camera removes the local preview from composition. Unmuting adds a new
        // AndroidView whose factory creates and binds a fresh local view, 108 by 160dp at the top
        // end, 64dp below the safe-area top.
        if (!state.cameraMuted) {
            AndroidView(
                factory = { ctx -> (callManager.createRenderView(ctx) ?: View(ctx)).also(callManager::bindLocalView) },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .padding(top = 64.dp, end = 16.dp)
                    .size(width = 108.dp, height = 160.dp)
                    .clip(RoundedCornerShape(8.dp)),
            )
        }
    }
}
