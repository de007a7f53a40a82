/*
 * Constant function that ignores its argument and always returns null.
 */
package com.telbenex.im.feature.folders

object FolderOrderListNoKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
