/*
 * Only the sender may recall their own non-system, sent-or-later message within five minutes.
 */
package com.telbenex.im.domain.model

internal fun Message.canRecall(myUid: Long, now: Long = System.currentTimeMillis()): Boolean {
    if (fromUid != myUid) return false
    if (status !in setOf("sent", "received", "delivered", "read")) return false
    if (msgType in setOf("system", "system_global")) return false
    val age = now - timestamp
    // A future timestamp gives a negative age and is refused.
    return age in 0L..5L * 60L * 1000L
}
