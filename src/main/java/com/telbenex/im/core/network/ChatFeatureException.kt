/*
 * Carries a numeric error code alongside the message text.
 */
package com.telbenex.im.core.network

class ChatFeatureException(val code: Int, message: String) : Exception(message)
