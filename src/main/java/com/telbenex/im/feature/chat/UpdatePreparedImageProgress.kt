/*
 * Forwards an upload progress value for a prepared image, keyed by msgId, to the repository.
 */
package com.telbenex.im.feature.chat

internal suspend fun ChatRoomViewModel.updatePreparedImageProgress(msgId: String, progress: Float) {
    repository.updateUploadingImageProgress(msgId, progress)
}
