/*
 * Collects the relative endpoint paths used by the API interfaces, grouped by feature area. None
 * of them starts with a slash, so Retrofit resolves each one against the /api/ base path instead
 * of the host root; for example, auth/login becomes /api/auth/login. The strings must match the
 * server exactly, including their mix of camelCase and hyphenated segments.
 */
package com.telbenex.im.core.network

object ApiPaths {
    const val AUTH_REGISTER = "auth/register"
    const val AUTH_LOGIN = "auth/login"
    const val AUTH_ME = "auth/me"
    const val AUTH_DELETE = "auth/delete"

    const val CONVERSATION_CREATE = "conversation/getOrCreate"
    const val CONVERSATION_INFO = "conversation/info"

    const val FRIEND_LIST = "friend/list"
    const val FRIEND_SEARCH = "friend/search"
    const val FRIEND_REQUEST_SEND = "friend/request/send"
    const val FRIEND_REQUEST_RECEIVED = "friend/request/received"
    const val FRIEND_REQUEST_HANDLE = "friend/request/handle"
    const val FRIEND_DETAIL = "friend/detail"
    const val FRIEND_REMARK = "friend/remark"
    const val FRIEND_BLOCK = "friend/block"
    const val FRIEND_UNBLOCK = "friend/unblock"
    const val FRIEND_BLOCK_LIST = "friend/block-list"
    const val FRIEND_DELETE = "friend/delete"

    const val GROUP_LIST = "group/list"
    const val GROUP_CREATE = "group/create"
    const val GROUP_INFO = "group/info"
    const val GROUP_MEMBERS = "group/members"
    const val GROUP_UPDATE = "group/update"
    const val GROUP_ADD_ADMIN = "group/add-admin"
    const val GROUP_REMOVE_ADMIN = "group/remove-admin"
    const val GROUP_TRANSFER_OWNER = "group/transfer"
    const val GROUP_MUTE = "group/mute"
    const val GROUP_UNMUTE = "group/unmute"
    const val GROUP_INVITE = "group/invite"
    const val GROUP_KICK = "group/kick"
    const val GROUP_QUIT = "group/quit"
    const val GROUP_DISSOLVE = "group/dissolve"
    const val GROUP_QRCODE_TOKEN = "group/qrcode-token"

    const val SCAN_SCAN = "scan/scan"
    const val SCAN_CONFIRM = "scan/confirm"
    const val SCAN_STATUS = "scan/status"

    const val RTC_TOKEN = "rtc/token"
    /**
     * This path is not under upload/oss, so the client's longer upload read timeout does not apply
     * to it.
     */
    const val UPLOAD_DIRECT = "upload/direct"

    const val USER_INFO = "user/info"
    const val USER_UPDATE = "user/update"
    const val USER_UPDATE_NICKNAME = "user/update-nickname"
    const val USER_UPDATE_AVATAR = "user/update-avatar"
    const val USER_CHANGE_PASSWORD = "user/change-password"

    const val SMS_SEND_CODE = "sms/sendCode"
    const val USER_FORGET_PASSWORD = "user/forgetPassword"

    const val BACKUP_UPLOAD = "backup/upload"
    const val BACKUP_LATEST = "backup/latest"

    const val GUEST_VISITOR_INFO = "guest-link/visitor-info"
    const val MOMENTS_FEED = "moments/feed"
    const val MOMENTS_CREATE = "moments"
    const val MOMENTS_USER = "moments/user/{userId}"
    const val MOMENTS_COVER = "moments/cover"
    const val MOMENTS_DELETE = "moments/{id}"
    const val MOMENTS_LIKE = "moments/{id}/like"
    const val MOMENTS_COMMENT = "moments/{id}/comment"
    const val MOMENTS_NOTIFY = "moments/notify"
    const val MOMENTS_NOTIFY_READ_ALL = "moments/notify/readAll"

    const val VERSION_LATEST = "version/latest"
}
