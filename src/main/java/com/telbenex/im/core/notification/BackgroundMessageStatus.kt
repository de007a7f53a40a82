/*
 * Service states; FAILED outlives stop reports until reconcile overwrites it.
 */
package com.telbenex.im.core.notification

enum class BackgroundMessageStatus {
    STOPPED,
    STARTING,
    RUNNING,
    FAILED
}
