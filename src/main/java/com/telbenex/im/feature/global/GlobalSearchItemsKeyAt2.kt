/*
 * Applies key to items[index]; an index outside the list throws.
 */
package com.telbenex.im.feature.global

private class GlobalSearchItemsKeyAt2(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
