package com.telbenex.im.feature.moments

import com.telbenex.im.domain.model.MomentNotify

// Opens the comment when the notification points to one, otherwise the sender's profile.
internal class MomentNotifyOpenItemAction(
    private val item: MomentNotify,
    private val onOpenComment: (momentId: Long, commentId: Long) -> Unit,
    private val onOpenUser: (uid: Long, name: String) -> Unit,
) : Function0<Unit> {
    override operator fun invoke() {
        val commentId = item.commentId
        // A momentId of zero or less falls through to the profile, even when a commentId is
        // present.
        if (item.momentId > 0L && commentId != null) {
            onOpenComment(item.momentId, commentId)
            return
        }
        onOpenUser(item.fromUid, item.fromName)
    }
}
