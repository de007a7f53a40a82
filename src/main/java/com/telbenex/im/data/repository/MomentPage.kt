package com.telbenex.im.data.repository

import com.telbenex.im.domain.model.Moment

/** 朋友圈动态分页，附带下一页游标和封面地址。 */
data class MomentPage(val items: List<Moment>, val nextCursor: String?, val coverUrl: String? = null)
