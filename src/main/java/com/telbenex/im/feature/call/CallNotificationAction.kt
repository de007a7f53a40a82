/*
 * Handles a tapped call notification once the screen is resumed. It checks that the call is still
 * the active one and brings it back with restore. For an accept action, it answers at once if the
 * microphone, and the camera for a video call, are already granted. Otherwise it remembers the
 * call id, asks for the permissions and answers in the permission callback. It answers only if
 * that same call is still ringing and everything was granted.
 */
package com.telbenex.im.feature.call

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.rtc.CallPhase
import com.telbenex.im.ui.feedback.AppMessages

@Composable
fun CallNotificationAction(callId: String?, accept: Boolean, consumed: () -> Unit) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Ties the asynchronous permission result to the call it was asked for; cleared after every
    // result.
    var pendingId by remember { mutableStateOf<String?>(null) }
    val permissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { _ ->
        val call = AppContainer.callManager.state.value
        // The call can end or be answered while the dialog is open, so only a still-ringing call
        // with the same id is accepted.
        if (call.callId == pendingId && call.phase == CallPhase.Ringing) {
            val grantedAudio = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            // An audio call needs no camera, so this is true without checking it.
            val grantedCamera = !call.isVideo ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
            if (grantedAudio && grantedCamera) AppContainer.callManager.accept()
            else AppMessages.toast(context, "接听需要麦克风权限，视频通话还需要相机权限", Toast.LENGTH_LONG).show()
        }
        pendingId = null
    }
    // Restarts for each new callId; a null id does nothing and never calls consumed.
    LaunchedEffect(callId) {
        callId ?: return@LaunchedEffect
        // The block runs again on each return to RESUMED while the effect lives.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            val call = AppContainer.callManager.state.value
            if (!call.active || call.callId != callId) {
                AppMessages.toast(context, "通话已结束", Toast.LENGTH_SHORT).show()
            } else {
                AppContainer.callManager.restore()
                if (accept && call.phase == CallPhase.Ringing) {
                    // Example: a video call with the microphone granted but no camera fails all()
                    // and asks for both permissions.
                    val required = if (call.isVideo) {
                        arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
                    } else {
                        arrayOf(Manifest.permission.RECORD_AUDIO)
                    }
                    if (required.all {
                            ContextCompat.checkSelfPermission(context, it) ==
                                PackageManager.PERMISSION_GRANTED
                        }
                    ) {
                        AppContainer.callManager.accept()
                    } else {
                        pendingId = callId
                        permissions.launch(required)
                        // The request counts as consumed before the permission answer arrives;
                        // pendingId carries it from here.
                        consumed()
                        return@repeatOnLifecycle
                    }
                }
            }
            consumed()
        }
    }
}
