/*
 * Turns a per-message key function into an index-based one by reading items[index]; an index
 * outside items throws.
 */
package com.telbenex.im.feature.saved

import com.telbenex.im.domain.model.Message

private class SavedMessageListKey(
    private val key: (Message) -> Any,
    private val items: List<Message>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
