/*
 * Maps a deleted flag (checked before status) or a status of 0 to a fixed label, and rewrites ban
 * phrases to the disabled wording.
 */
package com.telbenex.im.domain.model

fun accountStatusLabel(userStatus: Int?, userDeleted: Boolean): String? {
    if (userDeleted) return "已注销"
    if (userStatus == 0) return "已停用"
    return null
}

/**
 * The longest phrase is replaced first, so its prefix is removed along with it instead of
 * surviving a shorter match.
 */
fun String.accountStatusWording(): String = this
    .replace("因违规已被封禁", "已停用")
    .replace("已被封禁", "已停用")
    .replace("已封禁", "已停用")
