// Stand-in for the Telbenex backend server (see StubBackend): accounts. SMS codes (kept, printed as the SMS
// would reach the phone, accepted once), registration, login with Bearer tokens, profile, password and
// privacy settings, account deletion, and the web visitors of guest links (StubBackend.createWebVisitor).
package com.telbenex.stub

internal class StubUser(val id: Long, var username: String, var phone: String, var password: String, var nickname: String) {
    var avatar: String? = null
    var email: String? = null
    var deleted = false
    var allowPhoneSearch = true
    var allowIdSearch = true
    /** presence/settings: 0 shows online state and last seen to friends, 1 hides them. */
    var visibility = 0
    var lastSeenAt = 0L
    var riskUntil = 0L
    var riskMessage = ""
    /** A web visitor's host: the user whose guest link it came by, and the only one it may message (0: no visitor). */
    var visitorOf = 0L
    /** The peer address of this account's latest socket, which guest-link/visitor-info tells the host. */
    var address = ""
    /** This user's side of each friendship: friend id → remark and since when. */
    val friends = LinkedHashMap<Long, StubFriend>()
    val blocked = LinkedHashSet<Long>()
}

internal class StubFriend(var remark: String?, val since: Long)

private class SmsCode(val code: String, val expiresAt: Long)

internal class Accounts(private val backend: StubBackend) {
    val users = LinkedHashMap<Long, StubUser>()
    val lastCodes = HashMap<String, String>()
    private val tokens = HashMap<String, Long>()
    private val codes = HashMap<String, SmsCode>()
    private var nextId = 10_001L

    fun tokenUid(token: String?): Long? = token?.let { tokens[it] }?.takeIf { users[it]?.deleted == false }

    /** A live account, else the refusal the app reads as a missing profile. */
    fun user(id: Long): StubUser = users[id]?.takeIf { !it.deleted } ?: refuse(404, "用户不存在")

    private fun byPhone(phone: String) = users.values.firstOrNull { !it.deleted && it.phone == phone }

    /** The UserDto the app reads; the account's own phone and privacy flags only for itself. */
    fun dto(user: StubUser, viewer: Long): MutableMap<String, Any?> = linkedMapOf<String, Any?>(
        "userId" to user.id,
        "username" to user.username,
        "nickname" to user.nickname,
        "avatar" to user.avatar,
        "status" to if (user.deleted) 0 else 1,
        "userStatus" to if (user.deleted) 0 else 1,
        "userDeleted" to if (user.deleted) 1 else 0,
    ).apply {
        if (viewer == user.id) {
            put("phone", user.phone)
            put("email", user.email)
            put("allowPhoneSearch", user.allowPhoneSearch)
            put("allowIdSearch", user.allowIdSearch)
        } else {
            val friend = users[viewer]?.friends?.get(user.id)
            put("isFriend", friend != null)
            put("remark", friend?.remark)
        }
    }

    private fun newToken() = ByteArray(24).also(backend.random::nextBytes).joinToString("") { "%02x".format(it) }

    /** A new session of [user], as login and a confirmed PC login hand out. */
    fun issueToken(user: StubUser): String = newToken().also { tokens[it] = user.id }

    /**
     * A web visitor of [hostId]'s guest link, signed in: an account of its own, named as the app names guest chats
     * (【访客】…), found by no search and with no password anyone knows.
     */
    fun createVisitor(hostId: Long): Pair<Long, String> {
        val id = nextId++
        val visitor = StubUser(id, "guest$id", "", newToken(), "【访客】用户$id")
        visitor.visitorOf = user(hostId).id
        visitor.allowPhoneSearch = false
        visitor.allowIdSearch = false
        users[id] = visitor
        return id to issueToken(visitor)
    }

    /** Accepts a code once, for the phone and scene it was sent for, within 5 minutes. */
    private fun takeCode(phone: String, scene: String, code: String?) {
        val sent = codes["$scene:$phone"]
        if (sent == null || sent.code != code?.trim() || sent.expiresAt < now()) refuse(400, "验证码错误或已失效")
        codes.remove("$scene:$phone")
    }

    private fun checkPassword(password: String) {
        if (password.length < 6) refuse(400, "密码至少 6 位")
    }

    /** Ends every session of [uid] except the one holding [keep]. */
    private fun revokeTokens(uid: Long, keep: String? = null) {
        tokens.entries.removeAll { it.value == uid && it.key != keep }
        backend.messaging.disconnect(uid, keep)
    }

    init {
        with(backend) {
            route("POST", "sms/sendCode", open = true) { call ->
                val phone = call.json.str("phone")?.trim().orEmpty()
                val scene = call.json.str("scene") ?: "register"
                if (!phone.matches(Regex("1\\d{10}"))) refuse(400, "手机号格式不正确")
                when (scene) {
                    "register" -> if (byPhone(phone) != null) refuse(400, "该手机号已注册")
                    "forgetPwd" -> if (byPhone(phone) == null) refuse(400, "该手机号未注册")
                    else -> refuse(400, "不支持的验证码类型")
                }
                val code = (100_000 + random.nextInt(900_000)).toString()
                codes["$scene:$phone"] = SmsCode(code, now() + 5 * 60_000L)
                lastCodes[phone] = code
                println("[stub backend] SMS to $phone ($scene): 验证码 $code，5 分钟内有效")
                "验证码已发送"
            }
            route("POST", "auth/register", open = true) { call ->
                val body = call.json
                val username = body.str("username")?.trim().orEmpty()
                val phone = body.str("phone")?.trim().orEmpty()
                val password = body.str("password").orEmpty()
                if (username.isEmpty()) refuse(400, "请输入用户名")
                if (users.values.any { !it.deleted && it.username == username }) refuse(400, "用户名已被占用")
                if (byPhone(phone) != null) refuse(400, "该手机号已注册")
                checkPassword(password)
                takeCode(phone, "register", body.str("smsCode"))
                val user = StubUser(nextId++, username, phone, password, body.str("nickname")?.trim()?.ifEmpty { null } ?: username)
                user.email = body.str("email")
                user.avatar = body.str("avatar")
                users[user.id] = user
                "注册成功"
            }
            route("POST", "auth/login", open = true) { call ->
                val account = call.json.str("username")?.trim().orEmpty()
                val user = users.values.firstOrNull { !it.deleted && (it.username == account || it.phone == account) }
                if (user == null || user.password != call.json.str("password")) refuse(400, "账号或密码错误")
                mapOf("token" to issueToken(user), "uid" to user.id, "user" to dto(user, user.id))
            }
            route("GET", "auth/me") { call -> dto(call.me, call.uid) }
            route("POST", "auth/delete") { call ->
                call.me.deleted = true
                revokeTokens(call.uid)
                "账号已注销"
            }
            route("GET", "user/info") { call -> dto(call.me, call.uid) }
            route("POST", "user/update") { call ->
                call.json.bool("allowPhoneSearch")?.let { call.me.allowPhoneSearch = it }
                call.json.bool("allowIdSearch")?.let { call.me.allowIdSearch = it }
                "隐私设置已更新"
            }
            route("POST", "user/change-password") { call ->
                if (call.field("oldPassword") != call.me.password) refuse(400, "原密码错误")
                val password = call.field("newPassword").orEmpty()
                checkPassword(password)
                call.me.password = password
                revokeTokens(call.uid, keep = call.token)
                "密码已修改"
            }
            route("POST", "user/forgetPassword", open = true) { call ->
                val phone = call.json.str("phone")?.trim().orEmpty()
                val user = byPhone(phone) ?: refuse(400, "该手机号未注册")
                val password = call.json.str("newPassword").orEmpty()
                checkPassword(password)
                takeCode(phone, "forgetPwd", call.json.str("code"))
                user.password = password
                revokeTokens(user.id)
                "密码已重置"
            }
            route("POST", "user/update-nickname") { call ->
                val nickname = call.field("nickname")?.trim().orEmpty()
                if (nickname.isEmpty()) refuse(400, "昵称不能为空")
                if (nickname.length > 20) refuse(400, "昵称最多 20 个字")
                call.me.nickname = nickname
                "昵称已更新"
            }
            route("POST", "user/update-avatar") { call ->
                val url = call.field("avatarUrl")?.trim().orEmpty()
                if (!url.startsWith("https://")) refuse(400, "头像地址无效")
                call.me.avatar = url
                "头像已更新"
            }
            route("GET", "presence/settings") { call -> mapOf("visibility" to call.me.visibility) }
            route("POST", "presence/settings") { call ->
                val visibility = call.json.lng("visibility").toInt()
                if (visibility !in 0..1) refuse(400, "参数错误")
                call.me.visibility = visibility
                messaging.presenceChanged(call.uid)
                mapOf("visibility" to visibility)
            }
        }
    }
}
