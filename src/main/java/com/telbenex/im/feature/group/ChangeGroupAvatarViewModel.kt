/*
 * Drives a screen that lets a group manager replace a group's avatar. Two repository flows are
 * merged to keep the avatar, name and the current user's manager flag in one state flow.
 * uploadPicked crops the picked image, uploads it, then writes the returned URL to the group.
 * consumeMessage clears the one-shot message once the UI has shown it.
 */
package com.telbenex.im.feature.group

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.util.cropUriToSquareFile
import com.telbenex.im.data.repository.GroupRepository
import com.telbenex.im.data.repository.UploadRepository
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update

class ChangeGroupAvatarViewModel(
    private val groupId: Long
) : ViewModel() {
    private val uploadRepository = AppContainer.uploadRepository
    private val groupRepository = AppContainer.groupRepository
    private val _state = MutableStateFlow(ChangeGroupAvatarUiState())
    val state: StateFlow<ChangeGroupAvatarUiState> = _state

    init {
        viewModelScope.launch {
            // combine emits again whenever either the group or the member list changes, so the
            // manager flag stays current; a null group gives a null avatar and an empty name.
            combine(groupRepository.observeGroup(groupId), groupRepository.observeMembers(groupId)) { group, members ->
                val currentUid = AppContainer.sessionManager.uid
                Triple(group?.avatar, group?.name.orEmpty(), isGroupManager(members, group, currentUid))
            }.collect { (avatar, name, isManager) ->
                _state.update { it.copy(currentAvatar = avatar, groupName = name, isManager = isManager) }
            }
        }
    }

    fun uploadPicked(context: Context, uri: Uri) {
        // Picks from non-managers are ignored, and so are picks while an upload is running, so two
        // uploads never overlap.
        if (!_state.value.isManager || _state.value.uploading) return
        _state.update { it.copy(previewUri = uri, uploading = true, saved = false, message = null) }
        viewModelScope.launch {
            // Each step throws on failure, which skips the later steps; on either outcome the
            // preview is cleared and uploading is reset.
            runCatching {
                val file = context.cropUriToSquareFile(uri).getOrThrow()
                val url = uploadRepository.uploadFile(file, "avatar", "image/jpeg").getOrThrow()
                groupRepository.updateGroupInfo(groupId = groupId, name = null, avatar = url, notice = null).getOrThrow()
                url
            }.onSuccess { url ->
                _state.update { it.copy(currentAvatar = url, previewUri = null, uploading = false, saved = true, message = "头像已更新") }
            }.onFailure { error ->
                _state.update { it.copy(previewUri = null, uploading = false, message = error.message ?: "群头像更新失败") }
            }
        }
    }

    fun consumeMessage() {
        _state.update { it.copy(message = null) }
    }

    /**
     * Passes groupId into the ViewModel, which has no no-argument constructor.
     */
    class Factory(private val groupId: Long) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ChangeGroupAvatarViewModel(groupId) as T
    }
}
