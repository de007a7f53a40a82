/*
 * Starts a reply to a given comment on one moment by writing shared Compose state, like
 * MomentsCommentAction except that the reply target is set.
 */
package com.telbenex.im.feature.moments

import com.telbenex.im.domain.model.Moment

internal class MomentsReplyAction(
    private val moment: Moment,
    private val commentingMoment: androidx.compose.runtime.MutableState<Moment?>,
    private val replyingComment: androidx.compose.runtime.MutableState<com.telbenex.im.domain.model.MomentComment?>,
    private val commentText: androidx.compose.runtime.MutableState<String>
) : (com.telbenex.im.domain.model.MomentComment) -> Unit {
    override fun invoke(comment: com.telbenex.im.domain.model.MomentComment) {
        commentingMoment.value = moment
        replyingComment.value = comment
        // Any earlier draft text is discarded.
        commentText.value = ""
    }
}
