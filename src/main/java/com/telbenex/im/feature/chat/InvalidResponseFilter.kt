/*
 * A predicate that matches only values that are Media3 HTTP invalid-response-code exceptions.
 */
package com.telbenex.im.feature.chat

import androidx.media3.datasource.HttpDataSource

private object InvalidResponseFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = value is HttpDataSource.InvalidResponseCodeException
}
