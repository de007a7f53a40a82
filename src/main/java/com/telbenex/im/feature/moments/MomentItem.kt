/*
 * Renders one row of a moments list from a list of moments and a set of page-level mutable states.
 * Calling it with an index picks that moment, may show a notice above it, then builds handler
 * objects that get those shared states and hands them to MomentCard. Remembering each handler
 * keeps the same instance across recompositions until its keys change.
 */
package com.telbenex.im.feature.moments

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telbenex.im.domain.model.Moment
import com.telbenex.im.domain.model.MomentComment

class MomentItem(
    private val items: List<Moment>,
    private val targetCommentId: Long?,
    private val myUid: Long,
    private val mode: MomentsPageMode,
    private val onOpenMyMoments: () -> Unit,
    private val state: State<MomentsUiState>,
    private val onOpenUserMoments: (Long, String) -> Unit,
    private val viewModel: MomentsViewModel,
    private val previewImages: MutableState<List<String>>,
    private val previewImageIndex: MutableState<Int>,
    private val previewVideoUrl: MutableState<String?>,
    private val commentingMoment: MutableState<Moment?>,
    private val replyingComment: MutableState<MomentComment?>,
    private val commentText: MutableState<String>,
    private val deletingMoment: MutableState<Moment?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val moment = items[index]
        // Hint shown when the comment the page was opened for is no longer among this moment's comments
        if (targetCommentId != null && moment.comments.none { it.commentId == targetCommentId }) {
            // Shows only when a target comment id is given; for a target of 7 and comment ids 3
            // and 5, the notice appears above the card.
            Text("该评论已删除或不可见", modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

        // Keyed on every input it captures, so a new page mode or user id yields a fresh handler.
        val onAction = remember(myUid, mode, onOpenMyMoments, state, onOpenUserMoments) {
            MomentsUserClickHandler(myUid, mode, onOpenMyMoments, onOpenUserMoments, state)
        }
        // No keys: the first handler built stays for the life of this row, even if other state
        // objects are passed later.
        val onPreviewImages = remember {
            MomentsPreviewImagesHandler(previewImages, previewImageIndex)
        }
        val onPreviewVideo = remember {
            MomentsPreviewVideoHandler(previewVideoUrl)
        }
        // Keying on moment rebinds the action whenever a different Moment instance arrives, such
        // as after a like count changes.
        val onLike = remember(viewModel, moment) {
            MomentsLikeAction(viewModel, moment)
        }
        // Only moment is a key; the comment states captured at first creation are kept.
        val onOpenComment = remember(moment) {
            MomentsCommentAction(moment, commentingMoment, replyingComment, commentText)
        }
        val onSubmitComment = remember(moment) {
            MomentsReplyAction(moment, commentingMoment, replyingComment, commentText)
        }
        val onDelete = remember(moment) {
            MomentsDeleteAction(moment, deletingMoment)
        }
        MomentCard(
            moment = moment,
            myUid = myUid,
            onAction = onAction,
            onPreviewImages = onPreviewImages,
            onPreviewVideo = onPreviewVideo,
            onLike = onLike,
            onOpenComment = onOpenComment,
            onSubmitComment = onSubmitComment,
            onDelete = onDelete,
            targetCommentId = targetCommentId
        )
    }
}
