/*
 * Returns a message's burn deadline in epoch milliseconds, storing it the first time so later
 * calls get the same value.
 */
package com.telbenex.im.data.repository

import com.telbenex.im.data.local.entity.ChatFeatureState
import com.telbenex.im.domain.model.Message

internal suspend fun MessageMutationRepository.startBurn(a: ChatAccount, message: Message, seconds: Int): Long {
    a.check(session)
    // Deleted messages return 0 and never get a stored deadline.
    if (a.db.featureDao().mutation(message.identity)?.deleted == true) return 0
    val key = "burn:" + message.identity
    // A stored deadline wins, so seconds is ignored on repeat calls.
    a.db.featureDao().get(key)?.toLongOrNull()?.let { return it }
    // Example: seconds 30 at time T stores and returns T + 30000.
    return (System.currentTimeMillis() + seconds.toLong() * 1000).also { a.db.featureDao().put(ChatFeatureState(key, it.toString())) }
}
