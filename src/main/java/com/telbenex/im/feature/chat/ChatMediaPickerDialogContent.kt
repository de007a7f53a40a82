/*
 * Renders the full-screen body of a chat media picker dialog, showing one of four states: a
 * permission request, a loading spinner, an empty message, or a selectable grid with a confirm
 * bar. The caller holds all state, so this composable reads granted, loading and assets, passes
 * selected to each grid cell, and recomposes when any of them changes. Confirming turns the
 * current selection into PickedChatMedia, passes it to onPick, then calls onDismiss.
 */
package com.telbenex.im.feature.chat

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

@Composable
fun ChatMediaPickerDialogContent(
    title: String,
    type: ChatMediaType,
    confirmText: String,
    cleanMax: Int,
    granted: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    assets: MutableState<List<LocalMediaAsset>>,
    selected: SnapshotStateList<LocalMediaAsset>,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    onDismiss: () -> Unit,
    onPick: (List<PickedChatMedia>) -> Unit
) {
    val dialogView = LocalView.current
    val cs = MaterialTheme.colorScheme
    // A luminance above 0.5 counts as a light surface, so the system bar icons are drawn dark for
    // contrast.
    val isLight = cs.surface.luminance() > 0.5f
    // Match the dialog window's system bar icons to the surface brightness.
    SideEffect {
        // The window can only be reached when the view's parent is a DialogWindowProvider;
        // otherwise the effect does nothing. SideEffect runs after every successful composition,
        // so a theme change is applied again.
        val window = (dialogView.parent as? DialogWindowProvider)?.window ?: return@SideEffect
        val controller = WindowCompat.getInsetsController(window, dialogView)
        controller.isAppearanceLightStatusBars = isLight
        controller.isAppearanceLightNavigationBars = isLight
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(cs.background)
            .safeDrawingPadding()
    ) {
        PickerTopBar(title = title, onDismiss = onDismiss)
        HorizontalDivider(thickness = 0.5.dp, color = cs.outlineVariant)
        // Branch order matters: permission is checked first, so the loading flag has no effect
        // until access is granted, and the empty message appears only once loading is false.
        when {
            !granted.value -> PermissionPanel(permissionPrompt(type)) {
                // The launcher's result callback belongs to the caller, so granted changes only
                // through the caller's handling of the result.
                permissionLauncher.launch(requiredMediaPermissions(type))
            }
            loading.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            assets.value.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(emptyPrompt(type), color = cs.onSurfaceVariant)
            }
            else -> {
                // Reading the list once means the key and cell lambdas index the same list during
                // this composition.
                val items = assets.value
                // Adaptive(84.dp) fits as many columns of at least 84dp as the width allows. At
                // 360dp, four columns need 4*84+3*2 = 342dp, so four are used. Weight(1f) leaves
                // room for the bottom bar.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(84.dp),
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // The key joins kind and id, so assets that share an id but differ in kind
                    // remain separate items.
                    items(items.size, key = { idx -> "${items[idx].kind}:${items[idx].id}" }) { idx ->
                        ChatMediaGridCell(
                            items = items,
                            idx = idx,
                            type = type,
                            cleanMax = cleanMax,
                            selected = selected
                        )
                    }
                }
                // Count reads selected.size, so the bar updates as cells add or remove items.
                PickerBottomBar(confirmText = confirmText, count = selected.size, onConfirm = {
                    onPick(selected.map { PickedChatMedia(uri = it.uri, kind = it.kind) })
                    onDismiss()
                })
            }
        }
    }
}
