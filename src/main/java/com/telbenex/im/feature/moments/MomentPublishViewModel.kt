/*
 * Holds a moment draft (text, visibility with its user sets, and either images or one video) in
 * one state flow and publishes it. Every mutator goes through update, so each change is applied to
 * the latest state. The mutators keep images and video mutually exclusive. publish uploads the
 * media in order, passes the URLs to the moments repository and reports the outcome through
 * message, which consumeMessage clears.
 */
package com.telbenex.im.feature.moments

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.data.repository.MomentsRepository
import com.telbenex.im.data.repository.UploadRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MomentPublishViewModel(
    private val momentsRepository: MomentsRepository = AppContainer.momentsRepository,
    private val uploadRepository: UploadRepository = AppContainer.uploadRepository
) : ViewModel() {
    private val _state = MutableStateFlow(MomentPublishUiState())
    val state: StateFlow<MomentPublishUiState> = _state.asStateFlow()

    fun updateContent(content: String) {
        _state.update { it.copy(content = content) }
    }

    /**
     * Unknown values leave the state as it is. Picking "includeSome" keeps any chosen include set
     * and drops the exclude set, so switching from "excludeSome" empties the excluded users.
     */
    fun updateVisibility(visibility: String) {
        _state.update {
            when (visibility) {
                "includeSome" -> it.copy(visibility = visibility, excludeUserIds = emptySet())
                "excludeSome" -> it.copy(visibility = visibility, includeUserIds = emptySet())
                "public", "friends", "private" -> it.copy(visibility = visibility, includeUserIds = emptySet(), excludeUserIds = emptySet())
                else -> it
            }
        }
    }

    /**
     * Only the two partial visibilities take a user list. The other set is cleared, so at most one
     * set is non-empty.
     */
    fun updateVisibilityUsers(visibility: String, userIds: Set<Long>) {
        _state.update {
            when (visibility) {
                "includeSome" -> it.copy(visibility = visibility, includeUserIds = userIds, excludeUserIds = emptySet())
                "excludeSome" -> it.copy(visibility = visibility, includeUserIds = emptySet(), excludeUserIds = userIds)
                else -> it
            }
        }
    }

    fun addImages(uris: List<Uri>) {
        if (uris.isEmpty()) return
        _state.update { state ->
            if (state.videoUri != null) {
                // A rejected add leaves the images untouched and only sets a message.
                return@update state.copy(message = "已选择视频，不能再选择图片")
            }
            // At most nine distinct images are kept
            state.copy(imageUris = (state.imageUris + uris).distinct().take(9))
        }
    }

    fun removeImage(uri: Uri) {
        _state.update { it.copy(imageUris = it.imageUris - uri) }
    }

    fun setVideo(uri: Uri) {
        _state.update { state ->
            if (state.imageUris.isNotEmpty()) {
                // The mirror of the check in addImages: once an image is chosen, a video is
                // refused.
                return@update state.copy(message = "已选择图片，不能再选择视频")
            }
            state.copy(videoUri = uri)
        }
    }

    fun removeVideo() {
        _state.update { it.copy(videoUri = null) }
    }

    fun publish(context: Context) {
        // The draft is read once, so edits made during the uploads are not part of this publish.
        val snapshot = _state.value
        if (snapshot.publishing) return
        // Content made only of whitespace counts as empty.
        if (snapshot.content.isBlank() && snapshot.imageUris.isEmpty() && snapshot.videoUri == null) {
            _state.update { it.copy(message = "请填写内容或选择图片/视频") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(publishing = true, message = null) }
            val urls = mutableListOf<String>()
            // Images upload one after another. The first failure returns from the whole coroutine,
            // so the URLs gathered so far are dropped and create is never called.
            snapshot.imageUris.forEach { uri ->
                uploadRepository.uploadMedia(context, uri, "moment")
                    .onSuccess { urls += it }
                    .onFailure { error ->
                        _state.update { it.copy(publishing = false, message = error.message ?: "图片上传失败") }
                        return@launch
                    }
            }
            // With no video the chain yields null, and orEmpty turns it into the empty string that
            // create receives.
            val videoUrl = snapshot.videoUri?.let { uri ->
                uploadRepository.uploadMedia(context, uri, "moment")
                    .onFailure { error ->
                        _state.update { it.copy(publishing = false, message = error.message ?: "视频上传失败") }
                        return@launch
                    }
                    .getOrDefault("")
            }.orEmpty()
            val result = momentsRepository.create(
                snapshot.content,
                urls,
                videoUrl,
                snapshot.visibility,
                snapshot.includeUserIds.toList(),
                snapshot.excludeUserIds.toList()
            )
            // Every exit path resets publishing. Only success sets published.
            result
                .onSuccess { _state.update { it.copy(publishing = false, published = true, message = "发布成功") } }
                .onFailure { error -> _state.update { it.copy(publishing = false, message = error.message ?: "发布失败") } }
        }
    }

    fun consumeMessage() {
        _state.update { it.copy(message = null) }
    }
}
