/*
 * A report dialog built with Jetpack Compose and driven by ComplaintViewModel, which holds the
 * draft. Each recomposition reads one ComplaintUiState snapshot. Category picks, text edits,
 * picked images, removals and submit all go back to the view model, and only cancel goes to the
 * caller. The submitting flag gates the dialog: while it is true, the inputs, cancel, back-press
 * and outside dismissal and thumbnail removal are all disabled, and a progress bar with the view
 * model's progress text appears. Evidence images come from the system content picker and are kept
 * as URI strings.
 */
package com.telbenex.im.feature.friend

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.telbenex.im.domain.model.ComplaintCategory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.telbenex.im.ui.components.TelbenexAlertDialog
import com.telbenex.im.ui.feedback.MessageEffect

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ComplaintDialog(
    viewModel: ComplaintViewModel,
    onDismiss: () -> Unit,
) {
    // Delegating through collectAsState makes every new state emission recompose the whole dialog,
    // so the enabled flags below always follow the latest submitting value.
    val state by viewModel.state.collectAsState()
    // The picker accepts several images at once and its URIs are converted to strings before
    // reaching the view model. Cancelling the picker still calls addEvidence, but with an empty
    // list.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents(),
    ) { uris: List<Uri> ->
        viewModel.addEvidence(uris.map { it.toString() })
    }
    // Dismiss requests are ignored while submitting. Submit is enabled only when the draft content
    // is non-blank and no submission is running, so a draft with only spaces cannot be sent.
    TelbenexAlertDialog(
        onDismissRequest = { if (!state.submitting) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = viewModel::submit,
                enabled = !state.submitting && state.draft.content.isNotBlank(),
            ) { Text("提交") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !state.submitting) {
                Text("取消")
            }
        },
        title = { Text(text = "举报", style = MaterialTheme.typography.titleMedium) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    text = "举报类型",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // FlowRow wraps the chips onto extra lines when the categories do not fit the
                // dialog width. The chips are emitted straight into this row's scope.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    ComplaintTypeChips(viewModel = viewModel, state = state)
                }
                // Edits go straight to the view model, so the field shows only what the view model
                // stores back into the draft. The supporting text is a plain character count with
                // no upper limit shown.
                OutlinedTextField(
                    value = state.draft.content,
                    onValueChange = viewModel::content,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.submitting,
                    label = { Text("补充说明（可选）") },
                    placeholder = { Text("请描述举报原因") },
                    supportingText = { Text("${state.draft.content.length}") },
                    maxLines = 5,
                    minLines = 3,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = MaterialTheme.colorScheme.onSurface,
                        unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                        disabledTextColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                        unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                        disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                        cursorColor = MaterialTheme.colorScheme.primary,
                    ),
                )
                // The header shows the current evidence count against a cap of 9, for example 3/9.
                Text(
                    text = "图片证据（可选，${state.draft.evidenceUris.size}/9）",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                if (state.draft.evidenceUris.isNotEmpty()) {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each thumbnail is keyed by its URI string, so evidenceUris must not hold
                        // duplicate strings, because LazyRow requires unique keys.
                        items(state.draft.evidenceUris, key = { it }) { uri ->
                            EvidenceThumbnail(
                                uri = uri,
                                viewModel = viewModel,
                                state = state,
                            )
                        }
                    }
                }
                // The add button disappears once the count reaches 9: with 8 images it still
                // shows, and with 9 it is hidden.
                if (state.draft.evidenceUris.size < 9) {
                    OutlinedButton(
                        enabled = !state.submitting,
                        onClick = { launcher.launch("image/*") },
                    ) {
                        Text("添加图片")
                    }
                }
                MessageEffect(state.error)
                // The progress bar is indeterminate. Only the text from state.progress tells the
                // user how far the submission has got.
                if (state.submitting) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    Text(text = state.progress, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        shape = RoundedCornerShape(20.dp),
        containerColor = MaterialTheme.colorScheme.surface,
        titleContentColor = MaterialTheme.colorScheme.onSurface,
        textContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        properties = DialogProperties(
            dismissOnBackPress = !state.submitting,
            dismissOnClickOutside = false,
        ),
    )
}

/**
 * Each ComplaintCategory entry gets one FilterChip, in enum order. A chip is marked selected only
 * when it equals the draft's single category, so at most one chip is selected at a time.
 */
@Composable
private fun ComplaintTypeChips(viewModel: ComplaintViewModel, state: ComplaintUiState) {
    ComplaintCategory.entries.forEach { category ->
        FilterChip(
            selected = state.draft.category == category,
            onClick = { viewModel.category(category) },
            enabled = !state.submitting,
            label = { Text(category.label) },
        )
    }
}

/** One attached image; the corner mark removes it while not submitting. */
@Composable
private fun EvidenceThumbnail(uri: String, viewModel: ComplaintViewModel, state: ComplaintUiState) {
    // The clip gives the cropped image its rounded corners, and the remove mark at the top end
    // sits inside the same 64dp box.
    Box(Modifier.size(64.dp).clip(RoundedCornerShape(8.dp))) {
        AsyncImage(model = uri, contentDescription = "证据图片", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        // The icon is declared after the image, so it draws on top of it. Its translucent circle
        // and its click area both cover only the 18dp icon, and a click removes the image by its
        // URI string.
        if (!state.submitting) {
            Icon(
                Icons.Filled.Close,
                contentDescription = "移除",
                tint = Color.White,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .background(Color(0x99000000), CircleShape)
                    .clickable { viewModel.removeEvidence(uri) }
                    .size(18.dp),
            )
        }
    }
}
