/*
 * Uses one ICU transliterator to turn names into ASCII letters, then derives an index letter, a
 * lowercase full-pinyin sort key and an initials string. Sort keys and initials are kept in
 * separate LRU caches of 2048 entries each. matches tries the raw normalized name, then the sort
 * key, then the initials, stopping at the first hit.
 */
package com.telbenex.im.ui.components

import android.icu.text.Transliterator
import android.util.LruCache
import java.util.Locale

/**
 * 通讯录式中文姓名拼音支持。
 *
 * 使用 Android ICU 的 `Any-Latin; Latin-ASCII` 变换将汉字转为拼音，
 * 再派生首字母、全拼键用于索引定位与关键词搜索。
 */
object ContactPinyinSupport {
    /**
     * The cache key is the trimmed name.
     */
    private val sortKeys = LruCache<String, String>(2048)
    /**
     * The cache key is the untrimmed name, as passed to matches.
     */
    private val initialKeys = LruCache<String, String>(2048)

    /**
     * The transliterator is created on first use, not when the object loads.
     */
    private val hanToAscii: Transliterator by lazy {
        Transliterator.getInstance("Any-Latin; Latin-ASCII; [:Nonspacing Mark:] Remove")
    }

    private fun normalizeForMatch(text: String): String =
        text.filterNot { it.isWhitespace() }.lowercase()

    /** 支持汉字、全拼（ASCII）、拼音首字母 */
    fun matches(name: String, keyword: String): Boolean {
        // Whitespace is dropped and the text lowercased, so the keyword "Li Ming" matches
        // "liming".
        val query = normalizeForMatch(keyword)
        if (query.isEmpty()) return true
        if (normalizeForMatch(name).contains(query)) return true
        if (sortKey(name).contains(query)) return true
        // ASCII letters and digits are kept lowercased, while any other character adds only the
        // first letter of its transliteration. Characters with no ASCII letters add nothing, so
        // "Ab 1" gives "ab1".
        val initials = initialKeys.get(name) ?: run {
            buildString {
                name.forEach { char ->
                    if (char.isWhitespace()) return@forEach
                    if (char.code < 128 && char.isLetterOrDigit()) {
                        append(char.lowercaseChar())
                    } else {
                        toAsciiLetters(char.toString()).firstOrNull()?.let { append(it.lowercaseChar()) }
                    }
                }
            }.also { initialKeys.put(name, it) }
        }
        return initials.contains(query)
    }

    /** 索引字母：A–Z 或 `#` */
    fun indexLetter(name: String): String {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return "#"
        val first = trimmed.first()
        // ASCII letters skip transliteration. A digit or symbol transliterates to no letters and
        // falls through to "#".
        if (first in 'A'..'Z' || first in 'a'..'z') {
            return first.uppercaseChar().toString()
        }
        val romanized = toAsciiLetters(first.toString())
            .firstOrNull()
            ?.takeIf { it.isLetter() }
        return romanized?.uppercaseChar()?.toString() ?: "#"
    }

    /** 用于同字母内排序的全拼键（不含声调） */
    fun sortKey(name: String): String {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return ""
        // If transliteration leaves no letters, as with "123", the key falls back to the
        // lowercased trimmed name, "123".
        return sortKeys.get(trimmed) ?: toAsciiLetters(trimmed).lowercase()
            .ifBlank { trimmed.lowercase() }
            .also { sortKeys.put(trimmed, it) }
    }

    /**
     * The lock makes calls into the single shared transliterator run one at a time.
     */
    @Synchronized
    private fun toAsciiLetters(text: String): String {
        val latin = hanToAscii.transliterate(text)
        // Digits, spaces and punctuation are all removed, so "a b1" becomes "ab".
        return latin.replace(Regex("[^A-Za-z]"), "")
    }
}
