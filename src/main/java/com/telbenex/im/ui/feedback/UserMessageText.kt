/*
 * Maps raw error or status text to a short user-facing message. Blank input gives the fallback and
 * cancellation gives empty text, which show and MessageEffect then skip. Timeout, network, TLS and
 * HTTP status patterns each give fixed wording. Only short non-technical text containing CJK
 * characters passes through, and everything else gets the fallback.
 */
package com.telbenex.im.ui.feedback

import com.telbenex.im.domain.model.accountStatusWording

object UserMessageText {
    fun normalize(message: CharSequence?, fallback: String = "操作未完成，请稍后重试"): String {
        val trimmed = message?.toString()?.trim().orEmpty()
        if (trimmed.isEmpty()) return fallback

        val lower = trimmed.lowercase()
        // Exact whole-text match, so "Job was cancelled" returns empty but "request cancelled by
        // user" does not.
        if (lower in setOf("canceled", "cancelled", "job was cancelled", "job was canceled")) return ""
        // Substring match checked before the network list, so "connect timed out" gives the
        // timeout wording.
        if (listOf("timeout", "timed out", "超时").any(lower::contains)) {
            return "请求超时，请稍后重试"
        }
        if (
            listOf(
                "unknownhost",
                "unable to resolve host",
                "failed to connect",
                "connection refused",
                "connection reset",
                "network is unreachable",
                "socket closed",
                "enetunreach",
                "econnreset",
                "no route to host",
            ).any(lower::contains)
        ) {
            return "网络连接失败，请检查网络后重试"
        }
        if (
            listOf(
                "sslhandshake",
                "sslpeer",
                "certpath",
                "certificate",
                "trust anchor",
            ).any(lower::contains)
        ) {
            return "安全连接失败，请稍后重试"
        }

        // Example: "HTTP/1.1 503 Service Unavailable" lowercases to match "http/1.1 503",
        // capturing 503, which lands in 500..599.
        val statusCode = Regex("""\bhttp(?:/\d(?:\.\d)?)?\s+(\d{3})\b""")
            .find(lower)
            ?.groupValues
            ?.get(1)
            ?.toIntOrNull()
        when {
            statusCode == 401 || lower == "unauthorized" -> return "登录状态已失效，请重新登录"
            statusCode == 403 || lower == "forbidden" -> return "暂无权限执行此操作"
            statusCode == 404 || lower == "not found" -> return "内容不存在或已被删除"
            // Checked before the 5xx branch, so 504 reads as a timeout rather than an outage.
            statusCode == 408 || statusCode == 504 -> return "请求超时，请稍后重试"
            statusCode == 429 -> return "操作过于频繁，请稍后再试"
            statusCode in 500..599 -> return "服务暂时不可用，请稍后重试"
        }

        // Text longer than 240 characters always ends at the fallback.
        if (trimmed.length <= 240) {
            val looksTechnical =
                listOf("exception", "http://", "https://", "java.", "kotlin.", "expected begin_")
                    .any(lower::contains)
            if (looksTechnical) {
                return fallback
            }
            // Only messages containing CJK text are shown to the user as they are.
            if (trimmed.any { it.code in 0x3400..0x9FFF }) {
                return trimmed.accountStatusWording()
            }
        }

        return fallback
    }
}
