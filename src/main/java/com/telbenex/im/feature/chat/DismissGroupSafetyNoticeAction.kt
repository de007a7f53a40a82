/*
 * Function object whose invoke forwards to viewModel.dismissGroupSafetyNotice with no arguments.
 */
package com.telbenex.im.feature.chat

private class DismissGroupSafetyNoticeAction(private val viewModel: ChatRoomViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissGroupSafetyNotice()
}
