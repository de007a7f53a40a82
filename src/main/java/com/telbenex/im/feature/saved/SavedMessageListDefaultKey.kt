/*
 * A shared key function that returns null for every item it is given.
 */
package com.telbenex.im.feature.saved

private object SavedMessageListDefaultKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
