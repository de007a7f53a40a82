package com.telbenex.im.data.repository

import com.telbenex.im.domain.model.MomentNotify

/** 朋友圈通知分页及下一页游标。 */
data class MomentNotifyPage(val items: List<MomentNotify>, val nextCursor: String?)
