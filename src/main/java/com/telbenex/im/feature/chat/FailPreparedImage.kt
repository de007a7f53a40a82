/*
 * Marks a prepared image's upload as failed in the repository, by message id.
 */
package com.telbenex.im.feature.chat

internal suspend fun ChatRoomViewModel.failPreparedImage(msgId: String) {
    repository.failUploadingImage(msgId)
}
