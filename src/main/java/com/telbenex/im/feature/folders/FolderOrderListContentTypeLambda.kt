/*
 * Adapts a per-folder content-type function into an index-based lookup over the given items.
 */
package com.telbenex.im.feature.folders

import com.telbenex.im.domain.model.ChatFolder

class FolderOrderListContentTypeLambda(
    private val contentType: (ChatFolder) -> Any?,
    private val items: List<ChatFolder>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
