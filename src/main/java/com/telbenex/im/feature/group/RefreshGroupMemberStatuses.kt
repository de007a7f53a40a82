/*
 * Keeps a group's friend, info and member data fresh while the screen is resumed: a background job
 * starts on resume and is cancelled on pause or dispose. On start, and whenever the socket changes
 * to connected, it refreshes friends, then group info, then members. Each failure is logged. A
 * failed group-info refresh skips the member refresh, and a missing or changed session stops the
 * chain after friends.
 */
package com.telbenex.im.feature.group

import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.log.AppFileLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.onStart

@Composable
fun RefreshGroupMemberStatuses(groupId: Long) {
    val selfUid = AppContainer.sessionManager.uid
    // Keyed on groupId and selfUid, so a change to either ends the old job and starts a new one.
    LifecycleResumeEffect(groupId, selfUid) {
        val job = AppContainer.launchBackground {
            // The onStart true makes the first refresh run at once; collectLatest cancels an
            // unfinished refresh when the connected state changes.
            AppContainer.wsClient.connected
                .onStart { emit(true) }
                .distinctUntilChanged()
                .collectLatest { connected ->
                    if (!connected) return@collectLatest
                    try {
                        AppContainer.contactRepository.refreshFriends()
                    } catch (e: CancellationException) {
                        // Rethrown so cancellation stops the chain instead of being logged as a
                        // failure.
                        throw e
                    } catch (e: Exception) {
                        AppFileLogger.w("GroupMembers", "friend account refresh failed", e)
                    }
                    // Stop if no user was signed in or the session changed since composition
                    if (selfUid <= 0L || AppContainer.sessionManager.uid != selfUid) return@collectLatest
                    try {
                        AppContainer.groupRepository.refreshGroupInfo(groupId)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        AppFileLogger.w("GroupMembers", "member account refresh failed", e)
                        return@collectLatest
                    }
                    try {
                        AppContainer.groupRepository.refreshMembers(groupId)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        AppFileLogger.w("GroupMembers", "member account refresh failed", e)
                    }
                }
        }
        onPauseOrDispose { job.cancel() }
    }
}
