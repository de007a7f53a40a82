/*
 * Turns an item-based key function into an index-based one over items.
 */
package com.telbenex.im.feature.chat

private class ChatMediaItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
