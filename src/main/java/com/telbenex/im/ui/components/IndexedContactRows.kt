package com.telbenex.im.ui.components

/** One row of an indexed contact list: a section title, a letter header or a contact. */
sealed interface IndexedContactItem<out T> {
    data class SectionHeader(val title: String) : IndexedContactItem<Nothing>
    data class LetterHeader(val letter: String) : IndexedContactItem<Nothing>
    data class Entry<T>(val value: T, val displayName: String) : IndexedContactItem<T>
}

/**
 * The rows in display order, the letters of the index bar, and the row each letter scrolls to.
 */
data class IndexedContactRows<T>(
    val items: List<IndexedContactItem<T>>,
    val indexLetters: List<String>,
    val firstIndexByLetter: Map<String, Int>,
)
