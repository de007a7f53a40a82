/*
 * Starts a new top-level comment on one moment by updating shared Compose state holders.
 */
package com.telbenex.im.feature.moments

import com.telbenex.im.domain.model.Moment

internal class MomentsCommentAction(
    private val moment: Moment,
    private val commentingMoment: androidx.compose.runtime.MutableState<Moment?>,
    private val replyingComment: androidx.compose.runtime.MutableState<com.telbenex.im.domain.model.MomentComment?>,
    private val commentText: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override fun invoke() {
        commentingMoment.value = moment
        // Null drops any earlier reply target, so the new draft is a direct comment; the draft
        // text is reset too.
        replyingComment.value = null
        commentText.value = ""
    }
}
