/*
 * Distinguishes image media from video media in chat code.
 */
package com.telbenex.im.feature.chat

enum class ChatMediaKind { Image, Video }
