/*
 * Drives the complaint form for one target id and exposes its state as a ComplaintUiState flow.
 * Every draft change goes through edit, which ignores changes while a submission runs. submit
 * validates the draft and uploads each evidence image in order. It then submits with requestId and
 * stores the returned receipt id. The upload cache, requestId and submittedDraft carry over failed
 * attempts, and resetAfterSuccess clears them.
 */
package com.telbenex.im.feature.friend

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.data.repository.ComplaintSubmission
import com.telbenex.im.domain.model.ComplaintCategory
import com.telbenex.im.domain.model.ComplaintDraft
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ComplaintViewModel(
    private val targetId: Long,
    private val repository: ComplaintSubmission = AppContainer.complaintRepository
) : ViewModel() {
    private val _state = MutableStateFlow(ComplaintUiState())
    val state = _state.asStateFlow()

    // Local evidence URI -> uploaded URL, so a retry does not upload the same image again.
    private val uploadedEvidence = mutableMapOf<String, String>()
    // Sent with the submission; only regenerated when the draft changes between attempts.
    private var requestId = UUID.randomUUID().toString()

    private var submittedDraft: ComplaintDraft? = null

    /**
     * Content over 2000 characters is cut to its first 2000 rather than rejected.
     */
    fun content(value: String) = edit { copy(content = value.take(2000)) }
    fun category(value: ComplaintCategory) = edit { copy(category = value) }
    fun removeEvidence(uri: String) = edit { copy(evidenceUris = evidenceUris - uri) }

    fun addEvidence(uris: List<String>) {
        if (_state.value.submitting) return
        val merged = (_state.value.draft.evidenceUris + uris).distinct()
        edit { copy(evidenceUris = merged.take(9)) }
        // This is set after edit because edit clears error. Example: 7 held plus 4 new distinct
        // URIs gives 11, so the first 9 are kept and this notice is shown.
        if (merged.size > 9) _state.update { it.copy(error = "最多添加 9 张证据图片，已保留前 9 张") }
    }

    private fun edit(change: ComplaintDraft.() -> ComplaintDraft) {
        if (_state.value.submitting) return
        _state.update { it.copy(draft = it.draft.change(), error = null) }
    }

    fun submit() {
        val current = _state.value
        // Once a receipt exists, further submits do nothing until resetAfterSuccess.
        if (current.submitting || current.receiptId != null) return
        current.draft.validationError()?.let { error ->
            _state.update { it.copy(error = error) }
            return
        }
        // A retry with an equal draft keeps the same requestId, and any change between attempts
        // gets a fresh one.
        if (submittedDraft != current.draft) {
            submittedDraft = current.draft
            requestId = UUID.randomUUID().toString()
        }
        _state.update { it.copy(submitting = true, error = null, progress = "正在提交…") }
        viewModelScope.launch {
            try {
                // Works on the captured snapshot. If an upload fails midway, the URLs already
                // uploaded stay cached and are skipped on the next attempt.
                val evidenceUrls = current.draft.evidenceUris.mapIndexed { index, uri ->
                    uploadedEvidence[uri] ?: run {
                        _state.update { it.copy(progress = "正在上传证据 ${index + 1}/${current.draft.evidenceUris.size}…") }
                        repository.uploadEvidence(uri).also { uploadedEvidence[uri] = it }
                    }
                }
                _state.update { it.copy(progress = "正在提交举报…") }
                val submitted = repository.submit(targetId, current.draft, evidenceUrls, requestId)
                _state.update { it.copy(submitting = false, receiptId = submitted) }
            } catch (cause: CancellationException) {
                // Rethrown so that cancelling viewModelScope is not shown as a submission failure.
                throw cause
            } catch (cause: Exception) {
                val message = cause.message ?: "提交失败，请重试"
                _state.update { it.copy(submitting = false, error = message) }
            }
        }
    }

    fun resetAfterSuccess() {
        uploadedEvidence.clear()
        // With submittedDraft null, the next submit always sees a changed draft and draws a new
        // requestId.
        submittedDraft = null
        _state.value = ComplaintUiState()
    }

    /**
     * Ignores modelClass and always builds a ComplaintViewModel with the default repository.
     */
    class Factory(private val targetId: Long) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ComplaintViewModel(targetId) as T
    }
}
