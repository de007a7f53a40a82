/*
 * Submits a complaint about a user. Evidence goes through the injected uploader, then submit
 * checks the draft and sends one request carrying the trimmed content and the caller's request id,
 * and returns the server's id.
 */
package com.telbenex.im.data.repository

import com.telbenex.im.core.network.ComplaintSubmitRequest
import com.telbenex.im.core.network.TelbenexApi
import com.telbenex.im.core.network.requireData
import com.telbenex.im.domain.model.ComplaintDraft

class ComplaintRepository(
    private val api: TelbenexApi,
    private val evidenceUploader: suspend (String) -> String,
) : ComplaintSubmission {
    override suspend fun uploadEvidence(uri: String): String = evidenceUploader(uri)

    override suspend fun submit(
        targetId: Long,
        draft: ComplaintDraft,
        evidenceUrls: List<String>,
        requestId: String,
    ): String {
        // A non-null validation message becomes an IllegalArgumentException before any network
        // call.
        draft.validationError()?.let { throw IllegalArgumentException(it) }
        require(targetId > 0) { "举报对象无效" }
        // Only counts are compared, so every draft evidence URI must already have been uploaded.
        require(evidenceUrls.size == draft.evidenceUris.size) { "证据图片尚未上传完成" }
        val response = api.submitComplaint(
            ComplaintSubmitRequest(
                targetUserId = targetId,
                category = draft.category.code,
                content = draft.content.trim(),
                evidenceUrls = evidenceUrls,
                clientRequestId = requestId,
            ),
        )
        // A null or blank id counts as failure.
        return response.requireData("举报提交失败，请稍后重试").id
            ?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("举报提交结果不完整，请重试确认")
    }
}
