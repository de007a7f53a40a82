/*
 * Content-type callback that ignores its argument and always returns null.
 */
package com.telbenex.im.feature.moments

internal fun FriendSelectorNoContentType(@Suppress("UNUSED_PARAMETER") item: Any?): Any? = null
