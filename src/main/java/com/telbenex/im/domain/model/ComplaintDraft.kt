/*
 * Holds a complaint being written.
 */
package com.telbenex.im.domain.model

data class ComplaintDraft(
    val content: String = "",
    val category: ComplaintCategory = ComplaintCategory.Other,
    val evidenceUris: List<String> = emptyList()
) {
    /**
     * Checks run in order and the first failure is returned. The length limit applies to the
     * trimmed content.
     */
    fun validationError(): String? = when {
        content.isBlank() -> "请填写举报原因"
        content.trim().length > 2000 -> "举报内容最多 2000 字"
        evidenceUris.size > 9 -> "最多添加 9 张证据图片"
        else -> null
    }
}
