package com.telbenex.im.core.legal

import android.content.Context

/**
 * Loads legal documents from app-internal assets as markdown text.
 */
object LegalDocumentLoader {
    fun load(context: Context, type: LegalDocumentType): String =
        runCatching {
            // Any failure returns fixed user-facing text instead of throwing.
            context.assets.open(type.assetPath).bufferedReader().use { it.readText() }
        }.getOrElse {
            "文档加载失败，请稍后重试。"
        }
}
