/*
 * Renders the moments screen in Compose, for the friends feed, one user's moments and a single
 * targeted moment. MomentsScreen works out a page mode from userId and the signed-in profile. It
 * gets a MomentsViewModel keyed by user and target moment, and holds every dialog's open state as
 * MutableState that it hands, with the view model, to MomentsScreenBody. The list's scroll
 * position becomes expandedFraction, which drives both the collapsible top bar and the status bar
 * icon colour. Effects refresh on demand, load the next page when the load-more row is visible,
 * and show then consume error messages. The smaller composables draw the cover header, the empty,
 * loading, load-more and not-found rows, and the notify banner.
 */
package com.telbenex.im.feature.moments

import android.app.Activity
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.telbenex.im.core.config.ServerConfig
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.domain.model.Moment
import com.telbenex.im.domain.model.MomentComment
import com.telbenex.im.feature.chat.ChatMediaPickerDialog
import com.telbenex.im.feature.chat.ChatMediaType
import com.telbenex.im.feature.chat.VideoPlayerDialog
import com.telbenex.im.ui.components.TelbenexAvatar
import com.telbenex.im.ui.components.TelbenexConfirmDialog
import com.telbenex.im.ui.components.TelbenexDialogInputField
import com.telbenex.im.ui.components.TelbenexInputDialog
import com.telbenex.im.ui.feedback.AppMessages

/**
 * One screen for the friends feed (no userId), my moments and a user's moments (userId), and the
 * comment detail page (highlightMomentId/highlightCommentId: only that moment, that comment marked).
 */
@Composable
fun MomentsScreen(
    onBack: () -> Unit,
    userId: Long? = null,
    title: String? = null,
    onPublishClick: () -> Unit = {},
    onNotifyClick: () -> Unit = {},
    onMyMomentsClick: () -> Unit = {},
    onUserClick: (Long, String) -> Unit = { _, _ -> },
    hasUnreadNotify: Boolean = false,
    onNotifyPreview: () -> Unit = onNotifyClick,
    refreshTrigger: Boolean = false,
    onRefreshed: () -> Unit = {},
    highlightMomentId: Long? = null,
    highlightCommentId: Long? = null,
) {
    val context = LocalContext.current
    val profile by AppContainer.sessionManager.profile.collectAsState()
    // The mode decides which name and avatar sit on the cover, whether the cover can be changed,
    // and which action the top bar shows.
    val mode = resolveMomentsPageMode(userId, profile.uid)
    // Each page (feed, a user, one targeted moment) keeps its own list across recompositions.
    val viewModel: MomentsViewModel = viewModel(key = "moments:$userId:$highlightMomentId") {
        // The factory runs only when no view model exists yet for the key, so new userId or
        // highlightMomentId values reach a view model through the key, not through this block.
        MomentsViewModel(userId = userId, targetMomentId = highlightMomentId)
    }
    // Kept as a State rather than unwrapped, so MomentsScreenBody gets the State itself and reads
    // it where each value is used.
    val uiState = viewModel.state.collectAsState()
    val listState = rememberLazyListState()
    // Each of these drives one dialog: false, null or an empty list means closed. They are passed
    // down as MutableState so the body can open a dialog just by writing to it.
    val showCoverPicker = remember { mutableStateOf(false) }
    val previewImages = remember { mutableStateOf(emptyList<String>()) }
    val previewImageIndex = remember { mutableStateOf(0) }
    val previewVideoUrl = remember { mutableStateOf<String?>(null) }
    val commentingMoment = remember { mutableStateOf<Moment?>(null) }
    val replyingComment = remember { mutableStateOf<MomentComment?>(null) }
    val commentText = remember { mutableStateOf("") }
    val deletingMoment = remember { mutableStateOf<Moment?>(null) }
    // A null or blank title falls back to the default title for the mode.
    val pageTitle = title?.takeIf { it.isNotBlank() } ?: defaultMomentsTitle(mode)
    // In pixels for the current density; at density 3 this is 720px.
    val collapseDistance = with(LocalDensity.current) { 240.dp.toPx() }
    // 1 while the cover fills the top, falling to 0 once it has scrolled away under the bar.
    val expandedFraction = remember(listState, collapseDistance) {
        derivedStateOf {
            // With the cover as the first item, any later first item means it is gone (0).
            // Otherwise, at density 3, a scroll offset of 360px gives 1 - 360/720 = 0.5.
            if (listState.firstVisibleItemIndex > 0) 0f
            else (1f - listState.firstVisibleItemScrollOffset / collapseDistance).coerceIn(0f, 1f)
        }
    }
    // A friend's page shows that friend over the cover; the feed and my page show me.
    val owner = uiState.value.items.firstOrNull { it.userId == userId }
    // On a friend's page the name comes from the first loaded moment by that user, and is the page
    // title until one has loaded. Otherwise it is my nickname, or my username when the nickname is
    // blank.
    val ownerName = if (mode == MomentsPageMode.Friend) owner?.name ?: pageTitle else profile.nickname.ifBlank { profile.username }
    val ownerAvatar = if (mode == MomentsPageMode.Friend) owner?.avatarUrl.orEmpty() else profile.avatar
    // My own page shows the notification bell; the feed and a friend's page show the publish
    // camera.
    val topBarAction = if (mode == MomentsPageMode.Mine) MomentsTopBarAction.Notify else MomentsTopBarAction.Publish

    // The effect relaunches only when the flag changes, and acts only on true. onRefreshed runs
    // after refresh() returns, so the caller can clear the flag; it has to go back to false before
    // a later true can refresh again.
    LaunchedEffect(refreshTrigger) {
        if (refreshTrigger) {
            viewModel.refresh()
            onRefreshed()
        }
    }
    // Pages further on load once the load-more row comes into view and a next cursor exists.
    LaunchedEffect(listState, viewModel) {
        // snapshotFlow emits only when the boolean changes, so loadMore fires once per transition
        // to true. While a page loads, loadingMore makes it false. If the row is still visible
        // afterwards and a new cursor exists, it turns true again and the next page loads.
        snapshotFlow {
            listState.layoutInfo.visibleItemsInfo.any { it.key == "load-more" } &&
                !uiState.value.loadingMore && !uiState.value.nextCursor.isNullOrBlank()
        }.collect { if (it) viewModel.loadMore() }
    }
    // Keyed on the message text. consumeMessage clears it, so the same text reported again later
    // relaunches the effect and is shown again.
    LaunchedEffect(uiState.value.errorMessage) {
        val message = uiState.value.errorMessage ?: return@LaunchedEffect
        AppMessages.show(context, message)
        viewModel.consumeMessage()
    }
    // Over the cover the status bar is see-through with light icons; leaving restores the plain bar.
    if (highlightMomentId == null) {
        val darkTheme = isSystemInDarkTheme()
        // Counts as collapsed once past half the collapse distance, which is 360px at density 3.
        // derivedStateOf makes the effect below restart only when this threshold is crossed, not
        // on every scrolled pixel.
        val collapsed by remember { derivedStateOf { expandedFraction.value < 0.5f } }
        val window = (context as? Activity)?.window
        // Re-runs each time collapsed flips or the window changes. The last expression must be the
        // DisposableEffectResult, and StatusBarRestoreEffect supplies it from the window and
        // theme.
        DisposableEffect(window, collapsed) {
            window?.let {
                it.statusBarColor = AndroidColor.TRANSPARENT
                // Dark icons appear only when collapsed in light theme. Over the cover, and always
                // in dark theme, the icons stay light.
                WindowCompat.getInsetsController(it, it.decorView).isAppearanceLightStatusBars = collapsed && !darkTheme
            }
            StatusBarRestoreEffect(window, darkTheme)
        }
    }

    // The body is built here as a function of the scaffold's padding and invoked inside the
    // Scaffold content.
    val body = MomentsScreenBody(
        listState = listState,
        targetMomentId = highlightMomentId,
        coverUrl = uiState.value.coverUrl.orEmpty(),
        ownerName = ownerName,
        ownerAvatar = ownerAvatar,
        uiState = uiState,
        canChangeCover = mode != MomentsPageMode.Friend,
        mode = mode,
        onOpenMyMoments = onMyMomentsClick,
        showNotifyBanner = hasUnreadNotify,
        onNotifyBannerClick = onNotifyPreview,
        onPublish = onPublishClick,
        targetCommentId = highlightCommentId,
        myUid = profile.uid,
        onOpenUserMoments = onUserClick,
        viewModel = viewModel,
        showCoverPicker = showCoverPicker,
        previewImages = previewImages,
        previewImageIndex = previewImageIndex,
        previewVideoUrl = previewVideoUrl,
        commentingMoment = commentingMoment,
        replyingComment = replyingComment,
        commentText = commentText,
        deletingMoment = deletingMoment,
        pageTitle = pageTitle,
        onBack = onBack,
        topBarAction = topBarAction,
        onTopBarAction = if (topBarAction == MomentsTopBarAction.Notify) onNotifyClick else onPublishClick,
        expandedFraction = expandedFraction,
    )
    // MomentsScreenTopBarContent returns a composable lambda, which the trailing () calls inside
    // the topBar slot.
    Scaffold(
        topBar = { MomentsScreenTopBarContent(highlightMomentId, pageTitle, onBack)() },
        // Without a targeted moment the cover runs up under the status bar.
        contentWindowInsets = if (highlightMomentId == null) WindowInsets(0, 0, 0, 0) else ScaffoldDefaults.contentWindowInsets,
    ) { padding -> body(padding) }

    // One image at most. The picker closes before the change starts, and an empty pick changes
    // nothing.
    if (showCoverPicker.value) {
        ChatMediaPickerDialog(
            type = ChatMediaType.Image,
            onDismiss = { showCoverPicker.value = false },
            onPick = { picked ->
                showCoverPicker.value = false
                picked.firstOrNull()?.let { viewModel.changeCover(context, it.uri) }
            },
            maxCount = 1,
            title = "更换封面",
            confirmText = "完成",
        )
    }
    // The preview stays up while the list is non-empty. Dismissing it empties the list, which
    // removes it on the next composition.
    if (previewImages.value.isNotEmpty()) {
        MomentImagePreviewDialog(previewImages, previewImageIndex.value)
    }
    // Relative media paths are resolved by ServerConfig.mediaUrl, falling back to the raw url when
    // that returns null.
    previewVideoUrl.value?.let { url ->
        VideoPlayerDialog(url = ServerConfig.mediaUrl(url) ?: url, onDismiss = { previewVideoUrl.value = null })
    }
    // A null replyingComment means a top-level comment, titled "评论"; otherwise the title names the
    // person replied to. Dismissing keeps the typed text, which is cleared only after sending.
    commentingMoment.value?.let { moment ->
        val replying = replyingComment.value
        val close = {
            commentingMoment.value = null
            replyingComment.value = null
        }
        TelbenexInputDialog(
            title = replying?.let { "回复${it.name}" } ?: "评论",
            onDismiss = close,
            onConfirm = {
                viewModel.comment(moment.id, commentText.value, replying?.userId, replying?.commentId)
                commentText.value = ""
                close()
            },
            confirmText = "发送",
        ) {
            TelbenexDialogInputField(
                value = commentText.value,
                onValueChange = { commentText.value = it },
                placeholder = "说点什么…",
                singleLine = false,
                maxLines = 4,
            )
        }
    }
    // Confirming clears the dialog state before the delete call, so the dialog closes whatever the
    // call does.
    deletingMoment.value?.let { moment ->
        TelbenexConfirmDialog(
            title = "删除动态",
            message = "确定删除这条动态吗？",
            onDismiss = { deletingMoment.value = null },
            onConfirm = {
                deletingMoment.value = null
                viewModel.delete(moment.id)
            },
            confirmText = "删除",
            destructive = true,
        )
    }
}

/**
 * Shows the preview images in a full-width pager starting at startIndex, with a confirm step
 * before saving the current page. Dismissing writes an empty list back to the caller's state,
 * which closes the dialog.
 */
@Composable
private fun MomentImagePreviewDialog(previewImages: androidx.compose.runtime.MutableState<List<String>>, startIndex: Int) {
    val images = previewImages.value
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Out-of-range indexes are clamped: with 3 images and startIndex 5 the pager opens on page 2.
    // Callers must pass a non-empty list, because coerceIn(0, -1) throws; MomentsScreen checks
    // isNotEmpty first.
    val pagerState = rememberPagerState(initialPage = startIndex.coerceIn(0, images.lastIndex)) { images.size }
    val showSaveDialog = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val repeatSaveUrl = remember { mutableStateOf("") }
    val dismiss = { previewImages.value = emptyList() }
    Dialog(onDismissRequest = dismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        MomentImagePreviewDialogContent(pagerState, images, dismiss, scope, context, showSaveDialog, saving, repeatSaveUrl)
        if (showSaveDialog.value) {
            // Confirming hides the prompt first, then hands the pager's current page to
            // saveCurrentImage together with the saving flag.
            TelbenexConfirmDialog(
                title = "保存图片",
                message = "将这张图片保存到相册？",
                onDismiss = { showSaveDialog.value = false },
                onConfirm = {
                    showSaveDialog.value = false
                    saveCurrentImage(images, pagerState, scope, saving, context, repeatSaveUrl)
                },
                confirmText = "保存",
            )
        }
    }
}

/** The header: the cover picture with the owner's name and avatar at its lower edge. */
@Composable
internal fun MomentsCoverSection(
    coverUrl: String?,
    ownerName: String?,
    ownerAvatar: String?,
    updatingCover: Boolean,
    canChange: Boolean,
    isAllMode: Boolean,
    onChange: () -> Unit,
    onOpenMine: () -> Unit,
) {
    // The box is 30dp taller than the 290dp cover. The 64dp avatar aligned to its bottom therefore
    // overlaps the cover's lower edge by 34dp.
    Box(modifier = Modifier.fillMaxWidth().height(320.dp)) {
        val cover = Modifier
            .fillMaxWidth()
            .height(290.dp)
            .clickable(enabled = canChange && !updatingCover, onClick = onChange)
        // A null or blank url shows a grey gradient. The hint text appears only when the viewer
        // may set the cover.
        if (coverUrl.isNullOrBlank()) {
            Box(
                modifier = cover.background(Brush.verticalGradient(listOf(Color(0xFF4A5568), Color(0xFF2D3748)))),
                contentAlignment = Alignment.Center,
            ) {
                if (canChange) Text("轻触设置封面", color = Color.White.copy(alpha = 0.8f))
            }
        } else {
            AsyncImage(
                model = ServerConfig.mediaUrl(coverUrl) ?: coverUrl,
                contentDescription = "封面",
                contentScale = ContentScale.Crop,
                modifier = cover,
            )
        }
        if (updatingCover) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = Color.White)
        }
        Row(
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 16.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(
                text = ownerName.orEmpty(),
                modifier = Modifier.padding(end = 12.dp, bottom = 40.dp),
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // On the feed my avatar leads to my own moments.
            TelbenexAvatar(
                ownerAvatar,
                Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(enabled = isAllMode, onClick = onOpenMine),
                ownerName.orEmpty(),
            )
        }
    }
}

/**
 * Shows the placeholder message when there are no moments; the publish button appears only when
 * showPublishAction is true.
 */
@Composable
internal fun MomentsEmptyState(showPublishAction: Boolean, onPublish: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("暂无动态", color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (showPublishAction) Button(onClick = onPublish) { Text("发布动态") }
    }
}

@Composable
internal fun MomentsLoadMoreRow(hasMore: Boolean, loadingMore: Boolean) {
    Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        when {
            // The spinner takes priority over the label while a page is loading. Otherwise hasMore
            // chooses between the prompt and the end-of-list text.
            loadingMore -> CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
            else -> Text(
                text = if (hasMore) "加载更多…" else "没有更多了",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
internal fun MomentsNotifyBanner(onClick: () -> Unit) {
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
        Text(
            text = "有新的朋友圈消息",
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(Color(0xFF4C4C4C))
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
internal fun MomentsLoadingItem() {
    Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

@Composable
internal fun MomentNotFoundItem() {
    Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        Text("该动态已删除或不可见", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Transparent with white icons over the cover (expandedFraction 1), a plain bar with the title once
 * the cover has scrolled away (0).
 */
@Composable
internal fun MomentsCollapsibleTopBar(
    title: String,
    expandedFraction: Float,
    onBack: () -> Unit,
    action: MomentsTopBarAction,
    onAction: () -> Unit,
) {
    // collapsed is the inverse of expandedFraction. For example, 0.25 expanded gives 0.75: the
    // background is 75% opaque, the title 75% visible, and the icons three quarters of the way
    // from white to onSurface.
    val collapsed = 1f - expandedFraction
    val tint = lerp(Color.White, MaterialTheme.colorScheme.onSurface, collapsed)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(MaterialTheme.colorScheme.surface.copy(alpha = collapsed))
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = tint)
        }
        Text(
            text = title,
            modifier = Modifier.weight(1f).alpha(collapsed),
            color = tint,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        IconButton(onClick = onAction) {
            when (action) {
                MomentsTopBarAction.Publish -> Icon(Icons.Filled.CameraAlt, contentDescription = "发布动态", tint = tint)
                MomentsTopBarAction.Notify -> Icon(Icons.Filled.Notifications, contentDescription = "朋友圈消息", tint = tint)
            }
        }
        Spacer(Modifier.width(4.dp))
    }
}
