/*
 * Maps a list index to its item's content type using the given function.
 */
package com.telbenex.im.feature.moments

internal class ItemContentTypeProvider(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
