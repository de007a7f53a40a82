/*
 * Defines navigation route patterns with {placeholder} segments, plus builder functions that fill
 * those patterns with concrete values. Free-text values such as titles, keywords and string ids
 * are passed through Uri.encode, so a "/" or "?" inside them cannot split the path. Numeric ids go
 * in unencoded. Each builder's segment order must match its pattern's placeholders by hand,
 * because nothing links the two.
 */
package com.telbenex.im.navigation

import android.net.Uri
import com.telbenex.im.core.legal.LegalDocumentType

/** 路由常量 */
object Routes {
    // ====== 认证 ======
    const val LOGIN = "login"
    const val REGISTER = "register"
    const val FORGET_PASSWORD = "forgetPassword"
    /**
     * Filled by pcLoginConfirm, which encodes qrId because it is free text.
     */
    const val PC_LOGIN_CONFIRM = "pcLoginConfirm/{qrId}"

    // ====== 主框架 ======
    const val ROOT = "root"

    // ====== 聊天 ======
    const val CHAT_ROOM = "chatRoom/{convId}/{targetId}/{isGroup}/{title}"
    /**
     * Uses the same four segments as CHAT_ROOM. Both builders write isGroup as the digit 1 or 0
     * rather than true/false, so the destination must read it as a digit.
     */
    const val SEARCH_CHAT = "searchChat/{convId}/{targetId}/{isGroup}/{title}"
    /**
     * All ids travel in this one segment, joined by "|"; see forwardMessages for the two-level
     * encoding.
     */
    const val FORWARD_MESSAGES = "forwardMessages/{msgIds}"
    const val GLOBAL_SEARCH = "globalSearch"
    const val CHAT_INFO = "chatInfo/{friendId}/{title}"

    // ====== 联系人 ======
    const val ADD_FRIEND = "addFriend"
    const val NEW_FRIEND = "newFriend"
    const val BLACK_LIST = "blackList"
    const val SAVED_BROWSER = "savedBrowser"
    const val RECENT_CALLS = "recentCalls"
    const val FRIEND_DETAIL = "friendDetail/{friendId}"
    const val FRIEND_EDIT_REMARK = "friendEditRemark/{friendId}"
    /**
     * The keyword is a query argument rather than a path segment. friendSearch always writes it,
     * and writes it empty by default.
     */
    const val FRIEND_SEARCH = "friendSearch?keyword={keyword}"

    // ====== 群组 ======
    const val GROUP_CREATE = "groupCreate"
    const val GROUP_DETAIL = "groupDetail/{groupId}/{title}"
    const val GROUP_MEMBER_LIST = "groupMemberList/{groupId}"
    const val GROUP_MANAGE = "groupManage/{groupId}"
    const val GROUP_REMOVE_MEMBERS = "groupRemoveMembers/{groupId}"
    const val GROUP_TRANSFER_OWNER = "groupTransferOwner/{groupId}"
    const val GROUP_EDIT_NAME = "groupEditName/{groupId}"
    const val GROUP_EDIT_NOTICE = "groupEditNotice/{groupId}"
    const val GROUP_CHANGE_AVATAR = "groupChangeAvatar/{groupId}"
    const val GROUP_INVITE = "groupInvite/{groupId}"
    /**
     * The mode segment is free text; groupMemberManage defaults it to "members".
     */
    const val GROUP_MEMBER_MANAGE = "groupMemberManage/{groupId}/{mode}"
    const val GROUP_LIST = "groupList"
    const val CHAT_FOLDERS = "chatFolders"

    // ====== 通知 ======
    const val SYSTEM_NOTIFY = "systemNotify/{convId}"

    // ====== 朋友圈 ======
    const val MOMENTS = "moments"
    const val MY_MOMENTS = "myMoments"
    const val MOMENT_PUBLISH = "momentPublish"
    const val MOMENT_NOTIFY = "momentNotify"
    const val USER_MOMENTS = "userMoments/{userId}/{title}"

    // ====== 个人 ======
    const val PROFILE_DETAIL = "profileDetail"
    const val MY_QR_CODE = "myQrCode"               // 我的二维码
    const val CHANGE_AVATAR = "changeAvatar"
    const val EDIT_NICKNAME = "editNickname"

    // ====== 设置 ======
    const val GENERAL_SETTINGS = "generalSettings"
    const val PRIVACY_SETTINGS = "privacySettings"
    const val NOTIFICATION_SETTINGS = "notificationSettings"
    const val CHAT_APPEARANCE = "chatAppearance"
    const val ABOUT = "about"
    /**
     * Takes LegalDocumentType.routeKey, not the enum name.
     */
    const val LEGAL_DOCUMENT = "legalDocument/{type}"
    const val CHANGE_PASSWORD = "changePassword"
    const val DELETE_ACCOUNT = "deleteAccount"

    // ====== 扫码 ======
    const val SCAN_QR = "scanQr"

    // ====== 工厂方法 ======

    /** 群信息页 */
    fun groupDetail(groupId: Long, title: String) =
        "groupDetail/$groupId/${Uri.encode(title)}"

    /** 群邀请页 */
    fun groupInvite(groupId: Long) = "groupInvite/$groupId"

    /** 群成员管理页 */
    fun groupMemberManage(groupId: Long, mode: String = "members") =
        "groupMemberManage/$groupId/$mode"

    /** 群成员列表页 */
    fun groupMemberList(groupId: Long) = "groupMemberList/$groupId"

    /** 群管理页 */
    fun groupManage(groupId: Long) = "groupManage/$groupId"

    /** 踢出群成员页 */
    fun groupRemoveMembers(groupId: Long) = "groupRemoveMembers/$groupId"

    /** 转让群归属页 */
    fun groupTransferOwner(groupId: Long) = "groupTransferOwner/$groupId"

    /**
     * These builders take only a numeric id, so no encoding is needed.
     */
    fun groupEditName(groupId: Long) = "groupEditName/$groupId"
    fun groupEditNotice(groupId: Long) = "groupEditNotice/$groupId"
    fun groupChangeAvatar(groupId: Long) = "groupChangeAvatar/$groupId"

    /** 聊天内搜索页 */
    fun searchChat(convId: Long, targetId: Long, isGroup: Boolean, title: String) =
        "searchChat/$convId/$targetId/${if (isGroup) 1 else 0}/${Uri.encode(title)}"

    fun friendDetail(friendId: Long) = "friendDetail/$friendId"
    fun friendEditRemark(friendId: Long) = "friendEditRemark/$friendId"
    /**
     * With the default empty keyword the result is "friendSearch?keyword=".
     */
    fun friendSearch(keyword: String = "") = "friendSearch?keyword=${Uri.encode(keyword)}"
    fun userMoments(userId: Long, title: String): String =
        "userMoments/$userId/${Uri.encode(title)}"

    /**
     * For example, chatRoom(5, 7, true, "A/B") yields "chatRoom/5/7/1/A%2FB". The encoded slash
     * keeps the title as a single segment.
     */
    fun chatRoom(
        convId: Long,
        targetId: Long,
        isGroup: Boolean,
        title: String
    ) = "chatRoom/$convId/$targetId/${if (isGroup) 1 else 0}/${Uri.encode(title)}"

    fun chatInfo(friendId: Long, title: String) =
        "chatInfo/$friendId/${Uri.encode(title)}"

    /** 系统通知页 */
    fun systemNotify(convId: Long = 999999L) = "systemNotify/$convId"

    /**
     * Each id is encoded first and then joined with "|". The whole string is then encoded again,
     * so separators and characters inside an id stay distinct after one decode. For example,
     * ["a|b", "c"] becomes "a%7Cb|c" and then "a%257Cb%7Cc".
     */
    fun forwardMessages(msgIds: List<String>): String {
        val encodedIds = msgIds.joinToString(separator = "|") { Uri.encode(it) }
        return "forwardMessages/${Uri.encode(encodedIds)}"
    }

    /**
     * Wraps a single id in a list so it gets exactly the same encoding as a batch.
     */
    fun forwardMessage(msgId: String) = forwardMessages(listOf(msgId))

    fun legalDocument(type: LegalDocumentType) = "legalDocument/${type.routeKey}"

    /**
     * The qrId comes in as a string, so it is encoded to keep it one path segment.
     */
    fun pcLoginConfirm(qrId: String) = "pcLoginConfirm/${Uri.encode(qrId)}"

}
