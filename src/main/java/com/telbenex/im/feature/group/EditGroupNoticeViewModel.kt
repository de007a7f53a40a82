/*
 * Drives the group notice editor by merging the repository's group and member streams into one
 * EditGroupNoticeUiState, where isGroupManager decides for the current uid whether the notice is
 * editable. Edits go through onNoticeChange into that state. Save trims the text and submits only
 * the notice through updateGroupInfo, reporting progress in saving, saved and error. Factory
 * passes the group id in when the view model is built.
 */
package com.telbenex.im.feature.group

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.data.repository.GroupRepository
import com.telbenex.im.domain.model.Group
import com.telbenex.im.domain.model.GroupMember
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update

/**
 * 群公告编辑：状态由群资料与成员列表共同派生，仅群管理员可编辑。
 */
class EditGroupNoticeViewModel(
    private val groupId: Long,
) : ViewModel() {

    private val repository: GroupRepository = AppContainer.groupRepository
    /**
     * Read once at construction, so editability is always checked against this uid.
     */
    private val myUid: Long = AppContainer.sessionManager.uid

    private val _state = MutableStateFlow(EditGroupNoticeUiState())
    val state: StateFlow<EditGroupNoticeUiState> = _state

    init {
        viewModelScope.launch {
            combine(
                repository.observeGroup(groupId),
                repository.observeMembers(groupId),
            ) { group: Group?, members: List<GroupMember> ->
                val remoteNotice = group?.notice.orEmpty()
                // Each emission resets originalNotice to the remote value, so after a remote
                // change a local edit can end up compared against the new baseline: if the
                // original is "a", the user types "b" and the remote becomes "c", the notice stays
                // "b" and originalNotice becomes "c".
                EditGroupNoticeUiState(
                    notice = remoteNotice,
                    originalNotice = remoteNotice,
                    editable = isGroupManager(members, group, myUid),
                )
            }.collect { incoming ->
                // 用户已改动过的公告保留，其余字段以最新群资料为准
                _state.update { current ->
                    incoming.copy(
                        notice = if (current.notice != current.originalNotice) current.notice else incoming.notice,
                        saving = current.saving,
                        saved = current.saved,
                        error = current.error,
                    )
                }
            }
        }
    }

    fun onNoticeChange(value: String) {
        // Input on a read-only group is dropped, so notice never drifts from the remote value.
        if (!_state.value.editable) return
        // Input is cut to the first 300 characters, so 350 typed characters keep only 300, and any
        // earlier error is cleared on the next edit.
        _state.update { it.copy(notice = value.take(300), error = null) }
    }

    /** 仅提交公告；内容未变化时直接视为已保存。 */
    fun save() {
        if (!_state.value.editable) return
        val trimmed = _state.value.notice.trim()
        val original = _state.value.originalNotice.trim()
        // Comparison is after trimming, so "hi " against "hi" counts as unchanged and is marked
        // saved without calling the repository.
        if (trimmed == original) {
            _state.update { it.copy(saved = true) }
            return
        }
        // The failure message falls back to a fixed text when the exception has none, and saving
        // is reset on both paths.
        viewModelScope.launch {
            _state.update { it.copy(saving = true, error = null) }
            // 只更新公告，其余字段沿用默认值
            repository.updateGroupInfo(groupId, name = null, avatar = null, notice = trimmed)
                .onSuccess { _state.update { it.copy(saving = false, saved = true) } }
                .onFailure { ex ->
                    _state.update { it.copy(saving = false, error = ex.message ?: "修改失败") }
                }
        }
    }

    class Factory(private val groupId: Long) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            EditGroupNoticeViewModel(groupId) as T
    }
}
