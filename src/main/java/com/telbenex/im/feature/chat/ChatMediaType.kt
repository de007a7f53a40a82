package com.telbenex.im.feature.chat

internal enum class ChatMediaType {
    Image,
    Video,
    Album
}
