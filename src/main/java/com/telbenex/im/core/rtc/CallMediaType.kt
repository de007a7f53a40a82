/*
 * Enum with two constants for a call's media: Audio or Video.
 */
package com.telbenex.im.core.rtc

enum class CallMediaType {
    Audio,
    Video
}
