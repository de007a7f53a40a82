/*
 * Keeps calls that pass both filters: only missed incoming ones when missedOnly is set, and, for a
 * non-blank keyword, those whose readable name contains it. A name equal to the uid or "用户<uid>"
 * never matches a keyword.
 */
package com.telbenex.im.feature.call

import com.telbenex.im.domain.model.RecentCall

fun filterRecentCalls(calls: List<RecentCall>, query: String, missedOnly: Boolean): List<RecentCall> {
    val keyword = query.trim()
    return calls.filter { call ->
        val name = call.peerName.trim()
        val hasReadableName = name != call.peerUid.toString() &&
            name.replace(" ", "") != "用户${call.peerUid}"
        (!missedOnly || call.direction == "呼入" && call.outcome == "未接") &&
            (keyword.isEmpty() || hasReadableName && name.contains(keyword, ignoreCase = true))
    }
}
