/*
 * Adapts a per-folder key function into an index-based lookup over the given items.
 */
package com.telbenex.im.feature.folders

import com.telbenex.im.domain.model.ChatFolder

class FolderOrderListKeyLambda(
    private val key: (ChatFolder) -> Any,
    private val items: List<ChatFolder>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
