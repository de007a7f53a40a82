/*
 * Reads group data from the server: object rows from a JSON array, and a mute deadline given as
 * seconds, milliseconds or date text, returned as epoch milliseconds or null.
 */
package com.telbenex.im.data.repository

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.telbenex.im.core.network.asObjectList

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** data 必须是全部由对象组成的 JSON 数组，否则抛出 IllegalArgumentException */
fun requireGroupArray(data: JsonElement?, label: String): List<JsonObject> {
    if (data == null || !data.isJsonArray) {
        throw IllegalArgumentException("${label}数据异常，请稍后重试")
    }
    val rows = data.asObjectList()
    // Any size mismatch between the object rows and the raw array fails the whole call rather than
    // returning a partial list.
    if (rows.size != data.asJsonArray.size()) {
        throw IllegalArgumentException("${label}数据异常，请稍后重试")
    }
    return rows
}

fun groupMuteUntil(value: JsonElement?): Long? {
    val raw = value?.takeIf { it.isJsonPrimitive }
        ?.asString
        ?.trim()
        ?: return null
    val numeric = raw.toLongOrNull()
    if (numeric != null) {
        // Zero or negative means no deadline; 1700000000 is below the threshold and becomes
        // 1700000000000, while larger values pass through as milliseconds.
        return when {
            numeric <= 0L -> null
            // 小于该值视为秒级时间戳，换算成毫秒
            numeric < 100_000_000_000L -> numeric * 1000L
            else -> numeric
        }
    }
    // 小数秒只保留前三位，以便按毫秒格式解析
    val parseable = raw.replace(Regex("""(\.\d{3})\d+"""), "$1")
    // Patterns are tried in order and the first full parse wins; text without an offset is read as
    // GMT+08:00.
    return listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm:ss"
    ).firstNotNullOfOrNull { pattern ->
        val format = SimpleDateFormat(pattern, Locale.ROOT).apply {
            isLenient = false
            timeZone = TimeZone.getTimeZone("GMT+08:00")
        }
        val position = ParsePosition(0)
        // Trailing unparsed text rejects that pattern.
        format.parse(parseable, position)
            ?.takeIf { position.index == parseable.length }
            ?.time
    }
}
