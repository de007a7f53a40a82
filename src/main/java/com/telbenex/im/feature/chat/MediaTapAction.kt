/*
 * Outcomes a media tap resolves to, chosen by outgoingMediaTapAction.
 */
package com.telbenex.im.feature.chat

internal enum class MediaTapAction { Preview, Retry, Ignore }
