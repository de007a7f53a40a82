/*
 * Renders the scrollable body of the moment-publishing screen from a shared UI state: a progress
 * bar while publishing, then the text, media and visibility sections. Text edits and media
 * removals go to the view model. Picking media, previewing a video and opening the visibility
 * dialog only set MutableState values owned by the caller, which shows those overlays. Every
 * section is disabled while state.value.publishing is true.
 */
package com.telbenex.im.feature.moments

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own. The three MutableState parameters are written here and read by
 * whoever created them.
 */
internal class MomentPublishBodyContent(
    private val viewModel: MomentPublishViewModel,
    private val state: State<MomentPublishUiState>,
    private val showPickMenu: MutableState<Boolean>,
    private val previewVideoUri: MutableState<Uri?>,
    private val showVisibilityDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Modifier order matters. The background covers the area before the scaffold padding is
        // applied. The padding and imePadding shrink the viewport ahead of verticalScroll, which
        // keeps the scroll area above the keyboard. The trailing 16/12 dp padding sits inside the
        // scroll, so it moves with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Reading state.value here ties recomposition to the publishing flag.
            if (state.value.publishing) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            PublishTextCard(
                content = state.value.content,
                enabled = !state.value.publishing,
                onContentChange = viewModel::updateContent,
            )
            // Image and video removal are delegated to the view model. A preview tap stores the
            // tapped Uri in previewVideoUri rather than playing it here.
            PublishMediaCard(
                imageUris = state.value.imageUris,
                videoUri = state.value.videoUri,
                enabled = !state.value.publishing,
                onPickMedia = { showPickMenu.value = true },
                onRemoveImage = viewModel::removeImage,
                onRemoveVideo = viewModel::removeVideo,
                onPreviewVideo = { previewVideoUri.value = it },
            )
            // The counts are the sizes of the include and exclude id collections. For example,
            // three included ids give includeCount = 3, whatever visibility is selected.
            VisibilityTile(
                visibility = state.value.visibility,
                includeCount = state.value.includeUserIds.size,
                excludeCount = state.value.excludeUserIds.size,
                enabled = !state.value.publishing,
                onClick = { showVisibilityDialog.value = true },
            )
        }
    }
}
