/*
 * Runs the phone side of a desktop QR login: it reports a scan, then confirms or rejects it by
 * polling the QR status until the desktop is ready and, on accept, until the status reads
 * CONFIRMED. Each public method reads the session uid when called and wraps every failure,
 * including the error() calls, in a failed Result. A confirm with accept repeats the readiness
 * wait itself, so it does not rely on an earlier call to preparePcLogin.
 */
package com.telbenex.im.data.repository

import com.google.gson.JsonObject
import com.telbenex.im.core.network.stringOrNull
import com.telbenex.im.core.network.TelbenexApi
import com.telbenex.im.core.session.SessionManager
import kotlinx.coroutines.delay

class ScanRepository(
    private val api: TelbenexApi,
    private val sessionManager: SessionManager
) {

    /**
     * A non-200 code in the body fails the call even when the HTTP response succeeded.
     */
    suspend fun notifyPcScanned(qrId: String): Result<Unit> = runCatching {
        val response = api.notifyPcQrScanned(qrId, sessionManager.uid)
        val body = response.body()
        if (!response.isSuccessful || body == null || body.code != 200) {
            error(body?.message ?: "扫码通知失败")
        }
    }

    suspend fun preparePcLogin(qrId: String): Result<Unit> = runCatching {
        val uid = sessionManager.uid
        // A uid of zero or below counts as logged out and fails before any polling.
        if (uid <= 0) error("登录状态异常，请重新登录后再试")
        waitForPcReady(qrId)
    }

    suspend fun confirmPcLogin(qrId: String, accept: Boolean): Result<String> = runCatching {
        val uid = sessionManager.uid
        if (uid <= 0) error("登录状态异常，请重新登录后再试")

        // A rejection skips the readiness wait and is sent at once.
        if (accept) {
            waitForPcReady(qrId)
        }

        val response = api.confirmPcQrLogin(qrId, sessionManager.uid, if (accept) 1 else 0)
        val body = response.body()
        if (!response.isSuccessful || body == null || body.code != 200) {
            error(body?.message ?: "操作失败")
        }
        if (accept) {
            // The server has already accepted the confirm here, but this wait can still turn the
            // Result into a failure.
            waitForConfirmed(qrId)
        }
        body.message?.takeIf { it.isNotBlank() } ?: if (accept) "已允许电脑登录" else "已拒绝电脑登录"
    }

    // Polls until the PC side has reported its device and platform, or the QR code reached a final state.
    private suspend fun waitForPcReady(qrId: String) {
        // Polls up to 20 times, 350 ms apart: about 7 s plus request time.
        repeat(20) {
            val stateData = fetchQrState(qrId)
            val status = stateData?.statusValue().orEmpty()
            if (status == "CONFIRMED") return
            if (status == "REJECTED") error("本次登录已被拒绝")
            if (status == "EXPIRED") error("二维码已失效，请在电脑端刷新")
            // A failed fetch gives null, which fails this check, so polling continues.
            if (!stateData?.stringOrNull("pcDeviceId").isNullOrBlank() && !stateData?.stringOrNull("pcPlatform").isNullOrBlank()) {
                return
            }
            delay(350)
        }
        error("电脑端未准备好，请刷新二维码后重试")
    }

    private suspend fun waitForConfirmed(qrId: String) {
        // Polls up to 8 times, about 2.8 s. REJECTED is not checked here, so that status keeps
        // polling until the limit.
        repeat(8) {
            val stateData = fetchQrState(qrId)
            val status = stateData?.statusValue().orEmpty()
            if (status == "CONFIRMED") return
            if (status == "EXPIRED") error("二维码已失效，请在电脑端刷新")
            delay(350)
        }
        error("电脑端确认状态同步失败，请刷新二维码后重试")
    }

    private suspend fun fetchQrState(qrId: String): JsonObject? {
        val response = api.pcQrStatus(qrId)
        val body = response.body()
        return if (response.isSuccessful && body != null) {
            if (body.code != 200) {
                // An EXPIRED error message becomes a synthetic state so the callers' EXPIRED
                // checks fire. Other error codes give null, which the loops treat as not ready
                // yet.
                if ((body.message ?: "").equals("EXPIRED", ignoreCase = true)) {
                    com.google.gson.JsonObject().apply {
                        addProperty("status", "EXPIRED")
                    }
                } else {
                    null
                }
            } else {
                body.data?.takeIf { it.isJsonObject }?.asJsonObject
            }
        } else {
            null
        }
    }

    private fun JsonObject.statusValue(): String {
        // A missing status becomes an empty string and matches no case.
        return stringOrNull("status").orEmpty().uppercase()
    }
}
