/*
 * Passes the current message's msgId to the repository's failUploadingVoice.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.domain.model.Message

internal suspend fun ChatRoomViewModel.retryVoiceUpload(current: Message) {
    repository.failUploadingVoice(current.msgId)
}
