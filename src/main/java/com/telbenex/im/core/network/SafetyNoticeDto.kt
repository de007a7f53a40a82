/*
 * Holds one safety notice rule, with a default for every field.
 */
package com.telbenex.im.core.network

data class SafetyNoticeDto(
    val enabled: Boolean = true,
    val content: String = "",
    val displayScope: String = "NEW",
    val closable: Boolean = true,
    val repeatMode: String = "ONCE",
    val resetVersion: Long = 0,
    val ruleKey: String = "global"
) {
    /**
     * Blank or over-1000-character content, an unknown scope or mode, a negative version or a
     * blank key fails.
     */
    fun valid() = content.isNotBlank() && content.length <= 1000 &&
        displayScope in setOf("NEW", "ALL") &&
        repeatMode in setOf("ONCE", "ALWAYS") &&
        resetVersion >= 0 &&
        ruleKey.isNotBlank()
}
