/*
 * Default key function that maps every item, including null, to null.
 */
package com.telbenex.im.feature.chat

private object ChatMediaItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
