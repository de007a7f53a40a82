package com.telbenex.im.feature.profile

import androidx.compose.ui.graphics.Color
import com.telbenex.im.data.repository.LocalCacheCategory

/**
 * One cache category's size in bytes, with its display colour.
 */
private data class CacheRow(
    val category: LocalCacheCategory,
    val title: String,
    val bytes: Long,
    val color: Color
)
