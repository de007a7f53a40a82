/*
 * Writes a user's status and deleted flag to the friend and group tables in one Room transaction.
 */
package com.telbenex.im.data.repository

import androidx.room.withTransaction
import com.telbenex.im.data.local.TelbenexDatabase

suspend fun TelbenexDatabase.syncAccountState(owner: Long, userId: Long, state: MemberAccountState) {
    withTransaction {
        friendDao().updateAccount(owner, userId, state.status, state.deleted)
        groupDao().updateAccount(userId, state.status, state.deleted)
    }
}
