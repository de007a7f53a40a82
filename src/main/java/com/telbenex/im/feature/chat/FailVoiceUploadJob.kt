/*
 * Marks a voice upload as failed for the message id held in a shared reference, if one has been
 * set.
 */
package com.telbenex.im.feature.chat

import kotlin.jvm.internal.Ref

class FailVoiceUploadJob(
    private val msgId: Ref.ObjectRef<String?>,
    private val viewModel: ChatRoomViewModel,
) {
    suspend fun execute() {
        // An id that is still null means there is nothing to fail, so it returns early.
        val id = msgId.element ?: return
        viewModel.repository.failUploadingVoice(id)
    }
}
