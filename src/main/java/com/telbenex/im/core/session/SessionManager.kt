package com.telbenex.im.core.session

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The logged-in account: token and profile, kept in SharedPreferences so a restart stays logged
 * in. A logout or an expiry clears it and flips loggedIn, which the navigation and the WebSocket
 * follow.
 */
class SessionManager(context: Context) {
    private val prefs = context.getSharedPreferences("telbenex_session", Context.MODE_PRIVATE)

    @Volatile
    @get:JvmName("tokenValue")
    var token: String? = prefs.getString(KEY_TOKEN, null)
        private set

    private val _profile = MutableStateFlow(
        SessionProfile(
            uid = prefs.getLong(KEY_UID, 0L),
            username = prefs.getString(KEY_USERNAME, null).orEmpty(),
            nickname = prefs.getString(KEY_NICKNAME, null).orEmpty(),
            avatar = prefs.getString(KEY_AVATAR, null).orEmpty(),
            phone = prefs.getString(KEY_PHONE, null).orEmpty(),
        ),
    )
    val profile: StateFlow<SessionProfile> = _profile.asStateFlow()

    private val _loggedIn = MutableStateFlow(token != null)
    val loggedIn: StateFlow<Boolean> = _loggedIn.asStateFlow()

    // The app has no real-name step and the login reply carries no such field, so a logged-in
    // account counts as verified; the safety-notice refresh follows the login.
    val realNameVerified: StateFlow<Boolean> = loggedIn

    // Both the property and the getter-style call are used by the repositories.
    @get:JvmName("uidValue")
    val uid: Long get() = _profile.value.uid
    fun getUid(): Long = uid
    fun getToken(): String? = token

    val username: String get() = _profile.value.username
    val nickname: String get() = _profile.value.nickname
    val avatar: String get() = _profile.value.avatar
    val phone: String get() = _profile.value.phone

    /** Kept across logouts so the login form is prefilled, unless the account is forgotten. */
    val lastLoginAccount: String? get() = prefs.getString(KEY_LAST_ACCOUNT, null)

    fun saveLogin(
        token: String,
        userId: Long,
        nickname: String,
        username: String,
        avatar: String?,
        phone: String?,
        account: String,
    ) = synchronized(this) {
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putLong(KEY_UID, userId)
            .putString(KEY_USERNAME, username)
            .putString(KEY_NICKNAME, nickname)
            .putString(KEY_AVATAR, avatar.orEmpty())
            .putString(KEY_PHONE, phone.orEmpty())
            .putString(KEY_LAST_ACCOUNT, account)
            .apply()
        this.token = token
        _profile.value = SessionProfile(userId, username, nickname, avatar.orEmpty(), phone.orEmpty())
        _loggedIn.value = true
    }

    /** A null argument keeps the stored value. */
    fun updateProfile(
        nickname: String? = null,
        username: String? = null,
        avatar: String? = null,
        phone: String? = null,
    ) = synchronized(this) {
        if (!_loggedIn.value) return@synchronized
        val next = _profile.value.let {
            it.copy(
                username = username ?: it.username,
                nickname = nickname ?: it.nickname,
                avatar = avatar ?: it.avatar,
                phone = phone ?: it.phone,
            )
        }
        prefs.edit()
            .putString(KEY_USERNAME, next.username)
            .putString(KEY_NICKNAME, next.nickname)
            .putString(KEY_AVATAR, next.avatar)
            .putString(KEY_PHONE, next.phone)
            .apply()
        _profile.value = next
    }

    fun logout(forgetAccount: Boolean = false) = synchronized(this) {
        prefs.edit().apply {
            SESSION_KEYS.forEach(::remove)
            if (forgetAccount) remove(KEY_LAST_ACCOUNT)
        }.apply()
        token = null
        _profile.value = SessionProfile()
        _loggedIn.value = false
    }

    /**
     * Ends the session only if [token] is still its token, so a late 401 from a previous login
     * does not log out the next one. Returns whether it expired the session.
     */
    fun expireIfCurrent(token: String): Boolean = synchronized(this) {
        if (!_loggedIn.value || this.token != token) return false
        logout()
        true
    }

    fun hasCurrentSession(): Boolean = _loggedIn.value && uid > 0L && !token.isNullOrBlank()

    /** A stored session without a usable token or uid can't authenticate: it is dropped at start. */
    fun ensureFreshSession() {
        if (_loggedIn.value && !hasCurrentSession()) logout()
    }

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_UID = "uid"
        const val KEY_USERNAME = "username"
        const val KEY_NICKNAME = "nickname"
        const val KEY_AVATAR = "avatar"
        const val KEY_PHONE = "phone"
        const val KEY_LAST_ACCOUNT = "last_login_account"
        val SESSION_KEYS = listOf(KEY_TOKEN, KEY_UID, KEY_USERNAME, KEY_NICKNAME, KEY_AVATAR, KEY_PHONE)
    }
}
