/*
 * Turns a per-message content-type function into an index-based one by reading items[index]; an
 * index outside items throws.
 */
package com.telbenex.im.feature.saved

import com.telbenex.im.domain.model.Message

private class SavedMessageGridContentType(
    private val contentType: (Message) -> Any?,
    private val items: List<Message>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
