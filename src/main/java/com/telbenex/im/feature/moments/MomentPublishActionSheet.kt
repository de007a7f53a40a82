/*
 * Renders the moment publisher's media source menu as action rows in a column: camera, gallery
 * image and short video. Every row first closes the menu by clearing showPickMenu. The camera row
 * either launches the camera with a fresh URI or requests camera permission. The gallery rows only
 * record the wanted type in mediaPickerType and launch nothing themselves. The video row is read
 * from state, so it follows imageUris on recomposition.
 */
package com.telbenex.im.feature.moments

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import com.telbenex.im.feature.chat.ChatMediaType
import com.telbenex.im.ui.components.TelbenexActionRow
import com.telbenex.im.ui.theme.telbenexIconBlue
import com.telbenex.im.ui.theme.telbenexIconOrange

@Composable
internal fun ColumnScope.MomentPublishActionSheet(
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    showPickMenu: MutableState<Boolean>,
    cameraImageUri: MutableState<Uri?>,
    mediaPickerType: MutableState<ChatMediaType?>,
    state: State<MomentPublishUiState>,
) {
    TelbenexActionRow(
        icon = Icons.Filled.CameraAlt,
        label = "拍照",
        onClick = {
            showPickMenu.value = false
            if (
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CAMERA,
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                val uri = createMomentCameraUri(context)
                // The launcher returns only a Boolean, so the target URI is kept in cameraImageUri
                // before launch to find the captured photo afterwards.
                cameraImageUri.value = uri
                cameraLauncher.launch(uri)
            } else {
                // Without permission only the request is sent; this click does not open the
                // camera.
                cameraPermission.launch(Manifest.permission.CAMERA)
            }
        },
        tint = telbenexIconOrange,
    )
    TelbenexActionRow(
        icon = Icons.Filled.Image,
        label = "从相册选择",
        onClick = {
            showPickMenu.value = false
            mediaPickerType.value = ChatMediaType.Image
        },
        tint = MaterialTheme.colorScheme.primary,
    )
    // Video can only be picked while no images are attached
    if (state.value.imageUris.isEmpty()) {
        TelbenexActionRow(
            icon = Icons.Filled.Videocam,
            label = "小视频",
            onClick = {
                showPickMenu.value = false
                mediaPickerType.value = ChatMediaType.Video
            },
            tint = telbenexIconBlue,
        )
    }
}
