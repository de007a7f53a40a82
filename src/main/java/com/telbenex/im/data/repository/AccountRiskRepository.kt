/*
 * Holds the restricted-or-not risk state of the signed-in owner's own account and publishes it
 * through state. A polling loop, requestRefresh and an expiry timer all feed refreshes through
 * SafetyNoticeRefreshCoordinator, which is handed the current owner and refresh. Each result is
 * stored with its owner id, so readers can ignore a state left over from another account.
 */
package com.telbenex.im.data.repository

import com.telbenex.im.core.network.TelbenexApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AccountRiskRepository(
    private val api: TelbenexApi,
    private val scope: CoroutineScope,
    private val currentOwner: () -> Long,
) {
    private val mutable = MutableStateFlow(OwnAccountRisk())
    val state: StateFlow<OwnAccountRisk> = mutable.asStateFlow()
    /**
     * Only the polling loop reads this flag, so setForeground(false) pauses polling without
     * stopping the loop.
     */
    private var foreground = false
    private var expiryRefresh: Job? = null
    private val refreshes = SafetyNoticeRefreshCoordinator(scope, currentOwner, ::refresh)

    init {
        // Re-checks the risk state every five minutes while the app is in the foreground.
        scope.launch {
            while (isActive) {
                delay(300_000)
                if (foreground) requestRefresh()
            }
        }
    }

    fun requestRefresh() = refreshes.request(currentOwner())

    fun setForeground(active: Boolean) { foreground = active }

    /**
     * A state saved for owner 5 reads as unrestricted once the current owner becomes 7, until a
     * refresh for 7 lands.
     */
    fun restricted(): Boolean = mutable.value.run { ownerId == currentOwner() && restricted }

    fun requireWritable() {
        if (restricted()) error(MESSAGE)
    }

    suspend fun refresh(owner: Long) {
        // Non-positive ids and requests queued for an owner who is no longer current are dropped
        // before any network call.
        if (owner <= 0L || owner != currentOwner()) return
        try {
            val response = api.ownAccountRisk()
            val body = response.body() ?: return
            val value = body.data ?: return
            val restricted = value.restricted ?: return
            val expiresAt = value.expiresAt
            // The owner is checked again because the account can change while the request is in
            // flight.
            if (owner != currentOwner() || !response.isSuccessful || !body.isSuccess) return
            mutable.value = OwnAccountRisk(owner, restricted)
            // Any earlier expiry timer is cancelled even when the new state is unrestricted.
            expiryRefresh?.cancel()
            // Refreshes again once the restriction is due to expire.
            if (restricted && expiresAt != null && value.serverTime > 0L) {
                expiryRefresh = scope.launch {
                    // The delay uses server time on both sides, so device clock skew does not
                    // matter; expiresAt 10_000 and serverTime 9_500 give 500, raised to 1_000 ms.
                    delay((expiresAt - value.serverTime).coerceAtLeast(1_000L))
                    if (owner == currentOwner()) requestRefresh()
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that the general catch below cannot swallow it.
            throw e
        } catch (e: Exception) {
            // A failed request keeps the last known state.
        }
    }

    companion object {
        const val MESSAGE = "账号已风控，无法发送消息"
    }
}
