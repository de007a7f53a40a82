/*
 * Builds the flat row lists for a letter-indexed contact picker. Entries are sorted so that "#"
 * entries come last, then by index letter, then by pinyin sort key, and a LetterHeader row is
 * added each time the letter changes. The row index of each letter's first header is recorded so a
 * side index can jump to it. The sectioned variant does the same inside each non-empty group,
 * after its SectionHeader row. The user helpers supply the display name, keyword filtering and a
 * ready-made user list.
 */
package com.telbenex.im.ui.components

import androidx.compose.ui.graphics.Color
import com.telbenex.im.domain.model.User

val PickerPageBg = Color(0xFFF5F5F5)

fun contactIndexLetter(name: String): String = ContactPinyinSupport.indexLetter(name)

fun <T> buildIndexedContactRows(
    entries: List<T>,
    nameSelector: (T) -> String
): IndexedContactRows<T> {
    // 归入 `#` 的条目排在最后，其余按索引字母、再按全拼键排序
    val sorted = entries
        .map { it to nameSelector(it) }
        .sortedWith(
            compareBy<Pair<T, String>> { contactIndexLetter(it.second) == "#" }
                .thenBy { contactIndexLetter(it.second) }
                .thenBy { ContactPinyinSupport.sortKey(it.second) }
        )
    val items = mutableListOf<IndexedContactItem<T>>()
    val firstIndexByLetter = linkedMapOf<String, Int>()
    var currentLetter: String? = null
    sorted.forEach { (entry, name) ->
        val letter = contactIndexLetter(name)
        // The sort keeps equal letters together, so each letter gets one header here. For example,
        // ["Bob", "amy", "9x"] gives A@0, amy@1, B@2, Bob@3, #@4, 9x@5.
        if (letter != currentLetter) {
            currentLetter = letter
            // The header's own position is stored before it is appended, so a jump lands on the
            // header and not on its first entry.
            firstIndexByLetter[letter] = items.size
            items += IndexedContactItem.LetterHeader(letter)
        }
        items += IndexedContactItem.Entry(entry, name)
    }
    // The map keeps insertion order, so indexLetters follows the display order of the headers.
    return IndexedContactRows(
        items = items,
        indexLetters = firstIndexByLetter.keys.toList(),
        firstIndexByLetter = firstIndexByLetter
    )
}

fun <T> List<Pair<String, List<T>>>.buildSectionedIndexedContactRows(
    nameSelector: (T) -> String
): IndexedContactRows<T> {
    val items = mutableListOf<IndexedContactItem<T>>()
    val firstIndexByLetter = linkedMapOf<String, Int>()
    forEach { (header, entries) ->
        if (entries.isEmpty()) return@forEach
        items += IndexedContactItem.SectionHeader(header)
        val sorted = entries
            .map { it to nameSelector(it) }
            .sortedWith(
                compareBy<Pair<T, String>> { contactIndexLetter(it.second) == "#" }
                    .thenBy { contactIndexLetter(it.second) }
                    .thenBy { ContactPinyinSupport.sortKey(it.second) }
            )
        // This is reset for every section, so a letter repeated in a later group gets its own
        // header there.
        var currentLetter: String? = null
        sorted.forEach { (entry, name) ->
            val letter = contactIndexLetter(name)
            if (letter != currentLetter) {
                currentLetter = letter
                // 同一字母在多个分组中出现时，索引指向第一次出现的位置
                firstIndexByLetter.putIfAbsent(letter, items.size)
                items += IndexedContactItem.LetterHeader(letter)
            }
            items += IndexedContactItem.Entry(entry, name)
        }
    }
    // Across sections, indexLetters is in order of first appearance, not alphabetical. For
    // example, sections [B…], [A…] give [B, A].
    return IndexedContactRows(
        items = items,
        indexLetters = firstIndexByLetter.keys.toList(),
        firstIndexByLetter = firstIndexByLetter
    )
}

fun List<User>.filterUsersByKeyword(keyword: String): List<User> {
    val query = keyword.trim()
    // A blank or whitespace-only keyword returns the receiver list unchanged.
    if (query.isBlank()) return this
    // This is a case-insensitive substring match on the display name, username, nickname or
    // remark, with a null remark treated as empty. There is no pinyin matching here.
    return filter { user ->
        user.pickerDisplayName().contains(query, ignoreCase = true) ||
            user.username.contains(query, ignoreCase = true) ||
            user.nickname.contains(query, ignoreCase = true) ||
            (user.remark ?: "").contains(query, ignoreCase = true)
    }
}

/**
 * The fallback order is a non-blank remark, then the nickname, then the username, then the literal
 * "用户".
 */
fun User.pickerDisplayName(): String =
    remark?.takeIf { it.isNotBlank() } ?: nickname.ifBlank { username }.ifBlank { "用户" }

@Deprecated("Use contactIndexLetter", ReplaceWith("contactIndexLetter(name)"))
fun String.pickerIndexLetter(): String = contactIndexLetter(this)

fun buildIndexedUserRows(users: List<User>): IndexedContactRows<User> =
    buildIndexedContactRows(users) { it.pickerDisplayName() }
