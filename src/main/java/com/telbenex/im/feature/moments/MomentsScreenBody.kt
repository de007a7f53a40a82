/*
 * Builds the moments page body: a full-size box holding a lazy list, with a collapsible top bar
 * drawn over it. The list starts with optional cover and notify-banner rows. Below them comes
 * exactly one of a loading row, a not-found row, an empty-state row, or the moment rows plus a
 * load-more footer, chosen from the current uiState. The constructor holds callbacks and
 * MutableState holders that are handed on to the row content objects. Preview targets, comment
 * drafts and pending deletes therefore live in those shared holders. Call invoke from a composable
 * scope with the scaffold padding.
 */
package com.telbenex.im.feature.moments

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import com.telbenex.im.domain.model.Moment
import com.telbenex.im.domain.model.MomentComment

internal class MomentsScreenBody(
    private val listState: LazyListState,
    private val targetMomentId: Long?,
    private val coverUrl: String,
    private val ownerName: String,
    private val ownerAvatar: String,
    private val uiState: State<MomentsUiState>,
    private val canChangeCover: Boolean,
    private val mode: MomentsPageMode,
    private val onOpenMyMoments: () -> Unit,
    private val showNotifyBanner: Boolean,
    private val onNotifyBannerClick: () -> Unit,
    private val onPublish: () -> Unit,
    private val targetCommentId: Long?,
    private val myUid: Long,
    private val onOpenUserMoments: (Long, String) -> Unit,
    private val viewModel: MomentsViewModel,
    private val showCoverPicker: MutableState<Boolean>,
    private val previewImages: MutableState<List<String>>,
    private val previewImageIndex: MutableState<Int>,
    private val previewVideoUrl: MutableState<String?>,
    private val commentingMoment: MutableState<Moment?>,
    private val replyingComment: MutableState<MomentComment?>,
    private val commentText: MutableState<String>,
    private val deletingMoment: MutableState<Moment?>,
    private val pageTitle: String,
    private val onBack: () -> Unit,
    private val topBarAction: MomentsTopBarAction,
    private val onTopBarAction: () -> Unit,
    private val expandedFraction: State<Float>
) {
    /**
     * Reads uiState.value and expandedFraction.value during composition, so a change to either
     * recomposes this body. The background comes before padding in the modifier chain, so it fills
     * the padded area as well.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Box(
            modifier = androidx.compose.ui.Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(padding),
            contentAlignment = Alignment.TopStart
        ) {
                // Declared before the top bar inside the Box, so the list is drawn underneath the
                // bar.
                LazyColumn(
                    modifier = androidx.compose.ui.Modifier.fillMaxSize(),
                    state = listState
                ) {
                    // The cover row appears only in the full list view. When targetMomentId is
                    // set, both the cover and the top bar are left out.
                    if (targetMomentId == null) {
                        item(key = "cover") {
                            MomentsCoverItemContent(
                                coverUrl = coverUrl,
                                ownerName = ownerName,
                                ownerAvatar = ownerAvatar,
                                canChangeCover = canChangeCover,
                                mode = mode,
                                onOpenMyMoments = onOpenMyMoments,
                                uiState = uiState,
                                showCoverPicker = showCoverPicker
                            ).invoke(this)
                        }
                    }

                    // Both conditions must hold. In any mode other than Feed, the banner stays
                    // hidden even when showNotifyBanner is true.
                    if (mode == MomentsPageMode.Feed && showNotifyBanner) {
                        item(key = "notify-banner") {
                            MomentsNotifyBannerItemContent(onNotifyBannerClick = onNotifyBannerClick).invoke(this)
                        }
                    }

                    // The order of branches decides the case. The loading row appears only while
                    // items is still empty, so a reload keeps showing the rows already there. For
                    // example, loading=true with no items shows the loading row. With
                    // loading=false, no items and targetMomentId=5, the not-found row shows. The
                    // same state with targetMomentId=null shows the empty state.
                    if (uiState.value.loading && uiState.value.items.isEmpty()) {
                        item(key = "loading") { MomentsLoadingItem() }
                    } else if (uiState.value.items.isEmpty() && targetMomentId != null) {
                        item { MomentNotFoundItem() }
                    } else if (uiState.value.items.isEmpty()) {
                        item(key = "empty") {
                            MomentsEmptyStateItemContent(mode = mode, onPublish = onPublish).invoke(this)
                        }
                    } else {
                        // The list is read once so that every row gets the same snapshot. Rows are
                        // keyed by moment.id, so ids must be unique within items, because
                        // LazyColumn rejects duplicate keys.
                        val items = uiState.value.items
                        // Each MomentItem gets its index and the whole list, plus the shared
                        // dialog and preview holders it can write to.
                        itemsIndexed(items, key = { _, moment -> moment.id }) { index, moment ->
                            MomentItem(
                                items = items,
                                targetCommentId = targetCommentId,
                                myUid = myUid,
                                mode = mode,
                                onOpenMyMoments = onOpenMyMoments,
                                state = uiState,
                                onOpenUserMoments = onOpenUserMoments,
                                viewModel = viewModel,
                                previewImages = previewImages,
                                previewImageIndex = previewImageIndex,
                                previewVideoUrl = previewVideoUrl,
                                commentingMoment = commentingMoment,
                                replyingComment = replyingComment,
                                commentText = commentText,
                                deletingMoment = deletingMoment
                            ).invoke(this, index)
                        }
                        // The footer is added only in the non-empty branch, always after the last
                        // moment row, and reads uiState itself to decide what to show.
                        item(key = "load-more") { MomentsLoadMoreItemContent(uiState = uiState).invoke(this) }
                    }
                }
                // The collapsible top bar overlays the list only when no single moment is targeted
                if (targetMomentId == null) {
                    // Aligned to the top centre of the Box and composed after the list, so it
                    // floats over the scrolling rows.
                    Column(
                        modifier = androidx.compose.ui.Modifier.align(Alignment.TopCenter),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Its height equals the status bar inset, which pushes the bar below the
                        // system status bar.
                        androidx.compose.foundation.layout.Spacer(
                            androidx.compose.ui.Modifier
                                .windowInsetsTopHeight(WindowInsets.statusBars)
                        )
                        // Receives expandedFraction as a plain Float, so each change to the state
                        // recomposes the bar with the new value.
                        MomentsCollapsibleTopBar(
                            title = pageTitle,
                            expandedFraction = expandedFraction.value,
                            onBack = onBack,
                            action = topBarAction,
                            onAction = onTopBarAction
                        )
                    }
                }
        }
    }
}
