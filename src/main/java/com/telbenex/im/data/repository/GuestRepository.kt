/*
 * Loads a visitor's IP and region for a conversation, returning any failure inside the Result.
 */
package com.telbenex.im.data.repository

import com.telbenex.im.core.network.TelbenexApi
import com.telbenex.im.core.network.stringOrNull

class GuestRepository(
    private val api: TelbenexApi
) {
    suspend fun visitorInfo(convId: Long): Result<GuestInfo> = runCatching {
        require(convId > 0) { "会话不存在" }
        val response = api.guestVisitorInfo(convId)
        val body = response.body()
        // An HTTP error, a missing body or a failed status throws, using the server's message when
        // one is present.
        if (!response.isSuccessful || body == null || !body.isSuccess) {
            throw IllegalArgumentException(body?.displayMessage ?: "访客信息加载失败")
        }
        // A payload that is not an object yields empty fields.
        val data = body.data?.takeIf { it.isJsonObject }?.asJsonObject
        GuestInfo(
            ip = data?.stringOrNull("ip").orEmpty(),
            region = data?.stringOrNull("region").orEmpty()
        )
    }
}
