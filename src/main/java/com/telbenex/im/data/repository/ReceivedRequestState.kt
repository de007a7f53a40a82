/*
 * Works out one sender's account status and deletion flag, and pairs the result with the sender
 * id.
 */
package com.telbenex.im.data.repository

import com.telbenex.im.data.local.TelbenexDatabase
import java.util.concurrent.CancellationException

internal suspend fun ContactRepository.loadReceivedRequestState(
    db: TelbenexDatabase,
    ownerId: Long,
    senderId: Long
) = senderId to run {
    val friend = db.friendDao().findById(ownerId, senderId)
    val knownMember = db.groupDao().knownMemberAccount(senderId)
    // Any failure of the detail lookup other than cancellation falls back to local data rather
    // than failing the batch.
    val detailState = try {
        detail(senderId).getOrNull()?.let { detail ->
            MemberAccountState(detail.userStatus, detail.userDeleted)
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown first so the broad Exception catch below cannot swallow it.
        throw error
    } catch (_: Exception) {
        null
    }
    // Prefer the server detail, then the cached friend row, then a known group member record.
    detailState
        ?: friend?.let { MemberAccountState(it.userStatus, it.userDeleted) }
        ?: knownMember?.let { MemberAccountState(it.userStatus, it.userDeleted) }
}
