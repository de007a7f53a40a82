/*
 * Shows a full-screen dialog in which the user picks local photos and/or videos for a chat and
 * hands them back as a list. On opening it checks the media read permissions for the requested
 * type and, if they are missing, requests them through an activity-result launcher. Once
 * permission is granted it loads assets from MediaStore on the IO dispatcher and shows them in a
 * four-column grid. Taps build an ordered selection whose positions become the numbers on each
 * tile. Confirming maps that selection, in tap order, to PickedChatMedia values for onPick; the
 * dialog never closes itself after a pick, so closing it is left to the caller.
 */
package com.telbenex.im.feature.chat

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Hosts all picker state and routes taps to the selection list; the default maxCount allows one
 * video, or nine items for the other types.
 */
@Composable
fun ChatMediaPickerDialog(
    type: ChatMediaType,
    onDismiss: () -> Unit,
    onPick: (List<PickedChatMedia>) -> Unit,
    maxCount: Int = if (type == ChatMediaType.Video) 1 else 9,
    title: String = when (type) {
        ChatMediaType.Video -> "小视频"
        ChatMediaType.Image -> "照片"
        ChatMediaType.Album -> "相册"
    },
    confirmText: String = "发送",
) {
    val context = LocalContext.current
    // Every state holder here is keyed on type, so switching type re-checks permission and
    // discards the old assets and selection.
    var granted by remember(type) { mutableStateOf(hasMediaPermission(context, type)) }
    var loading by remember(type) { mutableStateOf(false) }
    var assets by remember(type) { mutableStateOf(emptyList<LocalMediaAsset>()) }
    val selected = remember(type) { mutableStateListOf<LocalMediaAsset>() }
    // Clamping keeps the picker usable when maxCount is zero or negative: maxCount = 0 gives limit
    // 1, which also switches taps to replace mode.
    val limit = maxCount.coerceAtLeast(1)

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        // A permission counts as granted if the request granted it or it was already held.
        granted = requiredMediaPermissions(type).all { permission ->
            result[permission] == true || context.hasPermission(permission)
        }
    }

    // Keyed on granted, so the load starts as soon as the launcher callback flips granted to true;
    // while granted is false nothing is queried.
    LaunchedEffect(type, granted) {
        if (granted) {
            loading = true
            // queryMediaAssets blocks on the content resolver, so it runs on the IO dispatcher.
            assets = withContext(Dispatchers.IO) { queryMediaAssets(context, type) }
            loading = false
        }
    }

    // Turning off the platform default width lets the Surface below fill the whole window instead
    // of a narrow dialog.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                PickerTopBar(title = title, onBack = onDismiss)
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                ) {
                    // Branch order matters: the permission panel hides everything else, and the
                    // spinner hides the empty text while a load is running.
                    when {
                        !granted -> PermissionPanel(
                            message = permissionPrompt(type),
                            onRequestPermission = {
                                permissionLauncher.launch(requiredMediaPermissions(type))
                            },
                        )
                        loading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                        assets.isEmpty() -> Text(
                            text = emptyPrompt(type),
                            modifier = Modifier.align(Alignment.Center),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        else -> LazyVerticalGrid(
                            columns = GridCells.Fixed(4),
                            modifier = Modifier.fillMaxSize(),
                            horizontalArrangement = Arrangement.spacedBy(2.dp),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            // Keying tiles by asset id keeps each tile tied to its item when the
                            // list is reloaded.
                            items(assets, key = { it.id }) { asset ->
                                val index = selected.indexOf(asset)
                                MediaTile(
                                    asset = asset,
                                    pickerType = type,
                                    selectedIndex = if (index >= 0) index + 1 else null,
                                    onClick = {
                                        when {
                                            // Tapping a selected item removes it and renumbers the
                                            // rest: after picking A, B and C, removing A makes B
                                            // show 1 and C show 2.
                                            index >= 0 -> selected.remove(asset)
                                            // With a limit of 1 a new tap replaces the current
                                            // pick instead of being refused.
                                            limit == 1 -> {
                                                selected.clear()
                                                selected.add(asset)
                                            }
                                            // At the limit further taps are ignored silently: with
                                            // limit 9 and nine picked, a tenth tap changes
                                            // nothing.
                                            selected.size < limit -> selected.add(asset)
                                        }
                                    },
                                )
                            }
                        }
                    }
                }
                // The list is built at tap time from the current selection, so onPick receives the
                // items in the order they were chosen.
                PickerBottomBar(
                    selectedCount = selected.size,
                    confirmText = confirmText,
                    onConfirm = {
                        onPick(
                            selected.map { asset ->
                                PickedChatMedia(
                                    uri = asset.uri,
                                    kind = asset.kind,
                                    durationMs = asset.durationMs,
                                )
                            },
                        )
                    },
                )
            }
        }
    }
}

/**
 * Close button at the start edge and a centred title; the title's 52dp side padding equals the
 * bar's 4dp padding plus the 48dp button, so long titles never run under the button.
 */
@Composable
private fun PickerTopBar(title: String, onBack: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 4.dp),
    ) {
        IconButton(
            onClick = onBack,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(48.dp),
        ) {
            Icon(imageVector = Icons.Filled.Close, contentDescription = null)
        }
        Text(
            text = title,
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 52.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

/**
 * Centred explanation text with a button that triggers the caller's permission request.
 */
@Composable
internal fun PermissionPanel(message: String, onRequestPermission: () -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = message,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(14.dp))
            Button(
                onClick = onRequestPermission,
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
            ) {
                Text("授权访问")
            }
        }
    }
}

/**
 * Square grid cell showing a cropped thumbnail loaded by Coil from the content URI, a duration
 * badge for videos, and a selection circle in the top-right corner.
 */
@Composable
internal fun MediaTile(
    asset: LocalMediaAsset,
    pickerType: ChatMediaType,
    selectedIndex: Int?,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick),
    ) {
        AsyncImage(
            model = asset.uri,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // The badge follows the asset's own kind rather than the picker type, so mixed Album grids
        // mark only the videos.
        if (asset.kind == ChatMediaKind.Video) {
            Row(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(4.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color.Black.copy(alpha = 0.55f))
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Filled.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = Color.White,
                )
                Text(
                    text = formatDuration(asset.durationMs),
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Surface(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(6.dp)
                .size(24.dp),
            shape = CircleShape,
            color = if (selectedIndex != null) {
                MaterialTheme.colorScheme.primary
            } else {
                // Unselected items show an empty translucent circle with a white border as a tap
                // target.
                Color.Black.copy(alpha = 0.42f)
            },
            border = BorderStroke(1.4.dp, Color.White),
        ) {
            Box(contentAlignment = Alignment.Center) {
                if (selectedIndex != null) {
                    // Single-video picking shows a check mark instead of an order number.
                    if (pickerType == ChatMediaType.Video) {
                        Icon(
                            imageVector = Icons.Filled.Check,
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            tint = Color.White,
                        )
                    } else {
                        Text(
                            text = selectedIndex.toString(),
                            color = Color.White,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Emits the divider and the row side by side without a wrapper, so they stack only because the
 * caller places them inside its Column.
 */
@Composable
private fun PickerBottomBar(selectedCount: Int, confirmText: String, onConfirm: () -> Unit) {
    HorizontalDivider(
        thickness = 0.5.dp,
        color = MaterialTheme.colorScheme.outlineVariant,
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "已选择 $selectedCount 项",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(modifier = Modifier.weight(1f))
        // Disabled until something is picked; with three items the label becomes confirmText
        // followed by "(3)".
        Button(
            onClick = onConfirm,
            enabled = selectedCount > 0,
            shape = RoundedCornerShape(6.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
        ) {
            Text(if (selectedCount > 0) "$confirmText($selectedCount)" else confirmText)
        }
    }
}

/**
 * Maps each picker type to the message shown above the permission button.
 */
internal fun permissionPrompt(type: ChatMediaType): String = when (type) {
    ChatMediaType.Image -> "需要相册权限才能选择照片"
    ChatMediaType.Video -> "需要视频权限才能选择小视频"
    ChatMediaType.Album -> "需要相册权限才能选择照片和视频"
}

/**
 * Maps each picker type to the message shown when the query returns nothing.
 */
internal fun emptyPrompt(type: ChatMediaType): String = when (type) {
    ChatMediaType.Image -> "暂无照片"
    ChatMediaType.Video -> "暂无视频"
    ChatMediaType.Album -> "暂无照片或视频"
}

/**
 * Both the launcher callback and hasMediaPermission read this list, so the request and the check
 * always agree on which permissions count.
 */
internal fun requiredMediaPermissions(type: ChatMediaType): Array<String> {
    // From API 33 (TIRAMISU) media access is split by kind, so Album needs both image and video
    // permissions.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
        return when (type) {
            ChatMediaType.Image -> arrayOf(android.Manifest.permission.READ_MEDIA_IMAGES)
            ChatMediaType.Video -> arrayOf(android.Manifest.permission.READ_MEDIA_VIDEO)
            ChatMediaType.Album -> arrayOf(
                android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_MEDIA_VIDEO,
            )
        }
    }
    // Below API 33 every type needs only the single storage read permission.
    return arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE)
}

/**
 * True only if every permission required for the type is already held.
 */
private fun hasMediaPermission(context: android.content.Context, type: ChatMediaType): Boolean {
    return requiredMediaPermissions(type).all { permission ->
        context.hasPermission(permission)
    }
}

/**
 * Extension so both the initial check and the launcher callback can test a single permission
 * against PERMISSION_GRANTED.
 */
private fun android.content.Context.hasPermission(permission: String): Boolean {
    return androidx.core.content.ContextCompat.checkSelfPermission(
        this,
        permission,
    ) == android.content.pm.PackageManager.PERMISSION_GRANTED
}

/**
 * Returns assets newest first; callers should run it off the main thread, as the dialog does.
 */
internal fun queryMediaAssets(context: android.content.Context, type: ChatMediaType): List<LocalMediaAsset> {
    return when (type) {
        ChatMediaType.Image -> context.queryMediaByKind(ChatMediaKind.Image)
        ChatMediaType.Video -> context.queryMediaByKind(ChatMediaKind.Video)
        // Each kind is capped at 400 separately, then the merge is re-sorted and capped again: 300
        // images plus 300 videos give 600 entries, and the 200 oldest are dropped.
        ChatMediaType.Album -> {
            (
                context.queryMediaByKind(ChatMediaKind.Image) +
                    context.queryMediaByKind(ChatMediaKind.Video)
                )
                .sortedByDescending { it.dateAdded }
                .take(400)
        }
    }
}

/**
 * Reads up to 400 rows of one MediaStore collection, newest first, and turns them into assets with
 * content URIs.
 */
private fun android.content.Context.queryMediaByKind(kind: ChatMediaKind): List<LocalMediaAsset> {
    val collection = when (kind) {
        ChatMediaKind.Image -> android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        ChatMediaKind.Video -> android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    }
    // The id column must stay first and the date column second, because the column lookups and the
    // sort clause below use projection[0] and projection[1].
    val projection = when (kind) {
        ChatMediaKind.Image -> arrayOf(
            android.provider.MediaStore.Images.Media._ID,
            android.provider.MediaStore.Images.Media.DATE_ADDED,
        )
        ChatMediaKind.Video -> arrayOf(
            android.provider.MediaStore.Video.Media._ID,
            android.provider.MediaStore.Video.Media.DATE_ADDED,
            android.provider.MediaStore.Video.Media.DURATION,
        )
    }
    val output = mutableListOf<LocalMediaAsset>()
    // A null cursor skips the block and yields an empty list; use closes the cursor even if a row
    // read throws.
    contentResolver.query(
        collection,
        projection,
        null,
        null,
        "${projection[1]} DESC",
    )?.use { cursor ->
        val idColumn = cursor.getColumnIndexOrThrow(projection[0])
        val dateColumn = cursor.getColumnIndexOrThrow(projection[1])
        // getColumnIndex returns -1 here for images, whose projection has no duration, so they get
        // 0 ms.
        val durationColumn = cursor.getColumnIndex(android.provider.MediaStore.Video.Media.DURATION)
        // The size check stops reading once 400 assets have been collected, even if more rows
        // remain.
        while (cursor.moveToNext() && output.size < 400) {
            val id = cursor.getLong(idColumn)
            output += LocalMediaAsset(
                id = id,
                uri = android.net.Uri.withAppendedPath(collection, id.toString()),
                kind = kind,
                dateAdded = cursor.getLong(dateColumn),
                durationMs = if (durationColumn >= 0) cursor.getLong(durationColumn) else 0L,
            )
        }
    }
    return output
}

/**
 * Converts milliseconds to minutes and two-digit seconds, e.g. 75,500 ms gives 75 s, shown as
 * "1:15".
 */
private fun formatDuration(durationMs: Long): String {
    // Negative durations clamp to 0 and show "0:00".
    val totalSeconds = (durationMs / 1000).coerceAtLeast(0)
    // Minutes are not folded into hours: 3,725,000 ms gives "62:05".
    val minute = totalSeconds / 60
    val second = totalSeconds % 60
    return "%d:%02d".format(minute, second)
}
