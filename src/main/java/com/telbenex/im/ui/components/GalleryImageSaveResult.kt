/*
 * Holds the saved image's Uri and picks a message based on whether it was already saved.
 */
package com.telbenex.im.ui.components

import android.net.Uri

data class GalleryImageSaveResult(
    val uri: Uri,
    val alreadySaved: Boolean
) {
    val message: String
        get() = if (alreadySaved) "这张图片已保存到相册" else "已保存到相册"
}
