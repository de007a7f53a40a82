/*
 * Decisions from backgroundMessageAction; only START and STOP trigger work.
 */
package com.telbenex.im.core.notification

enum class BackgroundMessageAction {
    START,
    STOP,
    KEEP,
    WAIT_FOR_FOREGROUND,
    WAIT_FOR_START
}
