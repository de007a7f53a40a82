/*
 * Bundles a user id, token and database for one account; check throws a CancellationException when
 * the session's uid or token differs or loggedIn is false.
 */
package com.telbenex.im.data.repository

import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.data.local.TelbenexDatabase
import java.util.concurrent.CancellationException

data class ChatAccount(val uid: Long, val token: String, val db: TelbenexDatabase) {
    val auth: String get() = "Bearer $token"
    fun check(session: SessionManager) {
        if (session.uid != uid || session.token != token || session.loggedIn.value == false) {
            throw CancellationException("账号已切换")
        }
    }
}
