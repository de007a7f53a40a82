/*
 * Enumerates three chat media types: image, video and album.
 */
package com.telbenex.im.feature.chat

enum class ChatMediaType {
    Image,
    Video,
    Album
}
