/*
 * Passes the current message's msgId to the repository's failUploadingImage.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.domain.model.Message

internal suspend fun ChatRoomViewModel.retryImageUpload(current: Message) {
    repository.failUploadingImage(current.msgId)
}
