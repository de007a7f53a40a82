/*
 * Content-type function that maps any category item to null.
 */
package com.telbenex.im.feature.saved

object NullCategoryType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
