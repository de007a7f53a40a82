/*
 * Splits the picked media into image and video URI lists, keeping pick order, and sends each list
 * through the view model, images first.
 */
package com.telbenex.im.feature.chat

import android.content.Context

fun sendPickedChatMedia(
    context: Context,
    viewModel: ChatRoomViewModel,
    items: List<PickedChatMedia>
) {
    val imageUris = items
        .filter { it.kind == ChatMediaKind.Image }
        .map { it.uri }
    val videoUris = items
        .filter { it.kind == ChatMediaKind.Video }
        .map { it.uri }

    // An empty group is skipped, so no send call is made for it.
    if (imageUris.isNotEmpty()) {
        viewModel.sendImages(context, imageUris)
    }
    if (videoUris.isNotEmpty()) {
        viewModel.sendVideos(context, videoUris)
    }
}
