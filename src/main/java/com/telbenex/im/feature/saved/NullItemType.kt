/*
 * Content-type function that maps any message item to null.
 */
package com.telbenex.im.feature.saved

object NullItemType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
