/*
 * Pairs each bundled legal document with its lookup route key, display title and asset file.
 */
package com.telbenex.im.core.legal

/**
 * Local legal documents bundled as app-internal assets.
 */
enum class LegalDocumentType(
    val routeKey: String,
    val title: String,
    val assetPath: String,
) {
    USER_AGREEMENT("user_agreement", "用户协议", "agreement.md"),
    PRIVACY_POLICY("privacy_policy", "隐私政策", "privacy.md");

    companion object {
        /**
         * Returns null for an unknown key.
         */
        fun fromRouteKey(key: String): LegalDocumentType? =
            entries.firstOrNull { it.routeKey == key }
    }
}
