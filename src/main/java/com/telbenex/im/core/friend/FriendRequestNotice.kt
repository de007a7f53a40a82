/*
 * Carries the sender name and message text for one friend-request popup.
 */
package com.telbenex.im.core.friend

data class FriendRequestNotice(val fromName: String, val message: String)
