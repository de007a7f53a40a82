/*
 * Turns an index into the key function's result for that element.
 */
package com.telbenex.im.feature.saved

class CategoryKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
