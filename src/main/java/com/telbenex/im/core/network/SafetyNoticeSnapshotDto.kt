/*
 * Groups notice rules keyed by string with accessible chat ids, both defaulting to empty.
 */
package com.telbenex.im.core.network

data class SafetyNoticeSnapshotDto(
    val rules: Map<String, SafetyNoticeDto> = emptyMap(),
    val accessibleChats: List<String> = emptyList()
)
