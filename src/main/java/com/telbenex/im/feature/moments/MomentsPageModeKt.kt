/*
 * Picks the page mode from an optional user id and gives each mode a default title.
 */
@file:JvmName("MomentsPageModeKt")

package com.telbenex.im.feature.moments

fun resolveMomentsPageMode(userId: Long?, myUid: Long): MomentsPageMode = when {
    userId == null -> MomentsPageMode.Feed
    userId == myUid -> MomentsPageMode.Mine
    else -> MomentsPageMode.Friend
}

fun defaultMomentsTitle(mode: MomentsPageMode, fallback: String = ""): String = when (mode) {
    MomentsPageMode.Feed -> "朋友圈"
    MomentsPageMode.Mine -> "我的动态"
    // A blank fallback, including the default empty one, gives the fixed friend title.
    MomentsPageMode.Friend -> fallback.ifBlank { "好友的动态" }
}
