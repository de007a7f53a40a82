/*
 * Pure decision table where rule order matters. A failed condition first defers while starting,
 * otherwise stops, and only then are status and foreground considered.
 */
package com.telbenex.im.core.notification

internal fun backgroundMessageAction(
    enabled: Boolean,
    loggedIn: Boolean,
    notificationsAllowed: Boolean,
    foreground: Boolean,
    active: Boolean,
    starting: Boolean = false
): BackgroundMessageAction = when {
    starting && (!enabled || !loggedIn || !notificationsAllowed) -> BackgroundMessageAction.WAIT_FOR_START
    !enabled || !loggedIn || !notificationsAllowed -> BackgroundMessageAction.STOP
    active -> BackgroundMessageAction.KEEP
    foreground -> BackgroundMessageAction.START
    else -> BackgroundMessageAction.WAIT_FOR_FOREGROUND
}
