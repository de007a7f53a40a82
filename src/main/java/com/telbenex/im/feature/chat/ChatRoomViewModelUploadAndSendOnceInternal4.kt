package com.telbenex.im.feature.chat

/** 上传媒体失败时标记附件失败。 */
    private suspend fun ChatRoomViewModel.failAttachmentOnce(localMsgId: String, msgType: String) {
        // Passes both arguments through unchanged; nothing else is updated here.
        failAttachment(localMsgId, msgType)
    }
