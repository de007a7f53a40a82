/*
 * Builds the built-in sticker catalogue in memory from fixed id ranges, turning each id into a
 * webp URL under one base path. packs() walks the default pack ids, gets each list from
 * stickersByPack and uses the first sticker's URL as the cover. stickerByKey parses a
 * "pack|sticker" key and rebuilds that pack's list to find the match. Nothing is cached, so every
 * call allocates new lists.
 */
package com.telbenex.im.core.sticker

object StickerConfig {
    private const val BASE = "https://oss.sticker-cdn.example/im/sticker"

    val defaultPackIds = listOf("bq1", "bq2", "bq3")

    /**
     * For example, webp("bq2", "7") gives BASE/bq2/7.webp.
     */
    private fun webp(dir: String, fileName: String): String {
        return "$BASE/$dir/$fileName.webp"
    }

    fun packs(): List<StickerPack> {
        return defaultPackIds.map { id ->
            val stickers = stickersByPack(id)
            StickerPack(
                packId = id,
                title =
                    when (id) {
                        "bq1" -> "表情1"
                        "bq2" -> "表情2"
                        "bq3" -> "表情3"
                        else -> id
                    },
                coverUrl = stickers.firstOrNull()?.url.orEmpty(),
                stickers = stickers,
            )
        }
    }

    /**
     * An unknown pack id gives an empty list, which packs() turns into an empty cover URL. bq1
     * yields 37 items with ids such as file_158213602, bq2 yields 48 and bq3 yields 33.
     */
    fun stickersByPack(packId: String): List<StickerItem> {
        return when (packId) {
            "bq1" ->
                (158213602..158213638).map { id ->
                    val sid = "file_$id"
                    StickerItem(
                        packId = packId,
                        stickerId = sid,
                        url = webp(packId, sid),
                    )
                }
            "bq2" ->
                (1..48).map { id ->
                    val sid = id.toString()
                    StickerItem(
                        packId = packId,
                        stickerId = sid,
                        url = webp(packId, sid),
                    )
                }
            "bq3" ->
                (1..33).map { id ->
                    val sid = id.toString()
                    StickerItem(
                        packId = packId,
                        stickerId = sid,
                        url = webp(packId, sid),
                    )
                }
            else -> emptyList()
        }
    }

    fun stickerByKey(key: String): StickerItem? {
        // limit = 2 keeps any later '|' inside the sticker id, so "bq2|5" splits into bq2 and 5. A
        // key with no '|' returns null.
        val parts = key.split('|', limit = 2)
        if (parts.size != 2) {
            return null
        }
        return stickersByPack(parts[0]).firstOrNull { it.stickerId == parts[1] }
    }
}
