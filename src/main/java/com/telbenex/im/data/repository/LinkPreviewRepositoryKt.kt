/*
 * Decides whether a URL may be previewed automatically: only http(s) hosts that look public and
 * carry no user info pass, and any credential-like query name blocks it.
 */
@file:JvmName("LinkPreviewRepositoryKt")

package com.telbenex.im.data.repository

import java.net.URI
import java.net.URLDecoder

fun autoPreviewAllowed(url: String): Boolean {
    val uri = runCatching { URI(url) }.getOrNull() ?: return false
    val scheme = uri.scheme?.lowercase() ?: return false
    if (scheme !in setOf("http", "https")) return false
    val host = uri.host?.lowercase() ?: return false
    if (host.isBlank() || uri.userInfo != null || !host.contains('.') || host.endsWith(".local") || host.endsWith(".localhost")) {
        return false
    }
    if (listOf("127.", "10.", "192.168.", "169.254.", "0.").any(host::startsWith)) return false
    // Query parameter names that suggest credentials or signed access.
    val denied = Regex(".*(token|signature|credential|authorization|password|secret).*|sig|key|code|expires|ossaccesskeyid|x-amz-.*|x-oss-.*")
    // An empty query yields one blank name, which passes, while "?X-Amz-Date=1" lowercases to
    // "x-amz-date" and fails.
    return (uri.rawQuery.orEmpty().split('&')).all { pair ->
        val name = runCatching { URLDecoder.decode(pair.substringBefore('='), "UTF-8").lowercase() }.getOrDefault("")
        !denied.matches(name)
    }
}
