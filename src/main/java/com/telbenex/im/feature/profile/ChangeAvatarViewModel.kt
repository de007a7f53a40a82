/*
 * Crops a picked image to a square file, uploads it, and then saves the returned URL as the
 * avatar, publishing progress and results through one StateFlow. The three steps run in order
 * inside one runCatching, so the first failure skips the rest and lands in onFailure.
 */
package com.telbenex.im.feature.profile

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.util.cropUriToSquareFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChangeAvatarViewModel : ViewModel() {
    private val uploadRepository = AppContainer.uploadRepository
    private val profileRepository = AppContainer.profileRepository

    private val _state = MutableStateFlow(ChangeAvatarUiState())
    val state: StateFlow<ChangeAvatarUiState> = _state

    fun uploadPicked(context: Context, uri: Uri) {
        // Drops new picks while an upload is running, so only one pipeline is in flight.
        if (_state.value.uploading) return
        _state.update {
            it.copy(previewUri = uri, uploading = true, saved = false, message = null)
        }
        viewModelScope.launch {
            runCatching {
                // getOrThrow turns each step's failed Result into a throw, so a crop failure stops
                // before any upload starts.
                val file = context.cropUriToSquareFile(uri).getOrThrow()
                val url = uploadRepository.uploadFile(file, "avatar", "image/jpeg").getOrThrow()
                profileRepository.updateAvatar(url).getOrThrow()
            }.onSuccess {
                _state.update {
                    it.copy(uploading = false, saved = true, message = "头像已更新", previewUri = null)
                }
            }.onFailure { err ->
                _state.update {
                    it.copy(uploading = false, message = err.message ?: "头像更新失败", previewUri = null)
                }
            }
        }
    }

    fun consumeMessage() {
        _state.update { it.copy(message = null) }
    }
}
