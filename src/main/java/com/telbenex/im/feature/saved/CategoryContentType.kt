/*
 * Adapts an item-based content-type function to an index into items.
 */
package com.telbenex.im.feature.saved

class CategoryContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
