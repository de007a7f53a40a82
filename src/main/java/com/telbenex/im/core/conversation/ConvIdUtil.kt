/*
 * Builds private conversation ids that do not depend on argument order, so uids 7 and 3 give 3 *
 * 100000000 + 7 = 300000007, and maps group ids to conversation ids unchanged.
 */
package com.telbenex.im.core.conversation

object ConvIdUtil {
    private const val PRIVATE_FACTOR = 100_000_000L

    fun privateConvId(uidA: Long, uidB: Long): Long {
        val low = minOf(uidA, uidB)
        val high = maxOf(uidA, uidB)
        return low * PRIVATE_FACTOR + high
    }

    fun groupConvId(groupId: Long): Long = groupId
    fun groupIdFromConvId(convId: Long): Long = convId
}
