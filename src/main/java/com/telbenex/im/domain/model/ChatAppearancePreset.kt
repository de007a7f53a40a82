/*
 * Holds the chat appearance presets, each with a stored id and a display title.
 */
package com.telbenex.im.domain.model

enum class ChatAppearancePreset(val id: String, val title: String) {
    Classic("classic", "简洁白"),
    Mint("mint", "薄荷绿"),
    Sky("sky", "晴空蓝"),
    Lavender("lavender", "薰衣草"),
    Peach("peach", "蜜桃粉"),
    Sand("sand", "暖沙色");

    companion object {
        val Default = Sky
        /**
         * A null or unmatched id gives Sky, so this lookup never fails.
         */
        fun fromId(id: String?) = entries.find { it.id == id } ?: Default
    }
}
