/*
 * Function object whose invoke forwards to viewModel.dismissFriendSafetyNotice with no arguments.
 */
package com.telbenex.im.feature.chat

private class DismissFriendSafetyNoticeAction(private val viewModel: ChatRoomViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissFriendSafetyNotice()
}
