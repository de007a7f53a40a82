/*
 * Keeps the list of moments for either the main feed or one user's page and publishes it as a
 * StateFlow of MomentsUiState. refresh and loadMore fetch pages through load, or through
 * loadInitial when refreshing, and pass each page through mergePage before writing it to state. A
 * generation counter makes replies from a superseded refresh or page request get dropped. Likes,
 * comments and deletes raise mutationRevision and record it per moment in changed, so a page
 * requested before such an edit keeps the local copy of that moment. The liking and commenting
 * sets let only one request run per moment, and finally blocks clear them.
 */
package com.telbenex.im.feature.moments

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.session.SessionProfile
import com.telbenex.im.data.repository.MomentPage
import com.telbenex.im.data.repository.MomentsRepository
import com.telbenex.im.data.repository.UploadRepository
import com.telbenex.im.domain.model.Moment
import com.telbenex.im.domain.model.MomentComment
import com.telbenex.im.domain.model.MomentLikeUser
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * A userId that is null or not positive selects the feed. currentProfile is read at each use, so
 * ownership checks follow whichever session is current.
 */
class MomentsViewModel(
    // null 为朋友圈信息流；非空为指定用户动态页
    private val userId: Long? = null,
    internal val repository: MomentsRepository = AppContainer.momentsRepository,
    private val uploadRepository: UploadRepository? = null,
    // 非空时逐页查找，只展示该条动态
    private val targetMomentId: Long? = null,
    private val currentProfile: () -> SessionProfile = { AppContainer.sessionManager.profile.value }
) : ViewModel() {
    private val _state = MutableStateFlow(MomentsUiState())
    val state: StateFlow<MomentsUiState> = _state.asStateFlow()

    private var refreshJob: Job? = null
    private var moreJob: Job? = null
    // 每次刷新递增，过期的响应直接丢弃
    private var generation = 0L
    // 每次本地修改递增，合并分页时保留请求开始后修改过的条目
    private var mutationRevision = 0L
    // Maps a moment id to the mutationRevision of its latest local edit; mergePage compares this
    // value with a request's startedAt.
    private val changed = mutableMapOf<Long, Long>()
    // Ids with a like request in flight; mergePage keeps the local copy of these so a page cannot
    // overwrite the optimistic state.
    internal val liking = mutableSetOf<Long>()
    private val commenting = mutableSetOf<Long>()

    init {
        refresh()
    }

    // Marks the id as changed even when the transform returns the moment unchanged, and even when
    // the id is not in the list.
    internal fun updateMoment(id: Long, transform: (Moment) -> Moment) {
        mutationRevision += 1
        changed[id] = mutationRevision
        _state.update { current ->
            current.copy(items = current.items.map { moment ->
                if (moment.id == id) transform(moment) else moment
            })
        }
    }

    private fun mergePage(items: List<Moment>, startedAt: Long): List<Moment> {
        val current = _state.value.items.associateBy { it.id }
        return items.distinctBy { it.id }.mapNotNull { incoming ->
            val mutationAfterRequest = (changed[incoming.id] ?: 0L) > startedAt
            // Example: a refresh starts with startedAt 3, then a like sets changed[7] to 4. When
            // the page arrives, 4 > 3, so moment 7 keeps its local copy. If it was deleted
            // meanwhile, current[7] is null and mapNotNull drops it.
            if (mutationAfterRequest || incoming.id in liking) current[incoming.id] else incoming
        }
    }

    fun refresh() {
        // 刷新进行中时忽略重复请求
        if (refreshJob?.isActive == true) return
        // Raising generation also makes any pending loadMore reply stale.
        val request = ++generation
        val startedAt = mutationRevision
        moreJob?.cancel()
        // 重试与分页互斥，避免两个请求同时使用旧游标互相覆盖。
        _state.update { it.copy(loading = true, loadingMore = false, errorMessage = null) }
        refreshJob = viewModelScope.launch {
            loadInitial().onSuccess { page ->
                if (request != generation) return@onSuccess
                val merged = mergePage(page.items, startedAt)
                _state.update {
                    // A blank or missing server cover keeps the cover already shown.
                    it.copy(items = merged, coverUrl = page.coverUrl?.takeIf(String::isNotBlank) ?: it.coverUrl,
                        nextCursor = page.nextCursor, loading = false)
                }
                // The cover is fetched separately only when nothing supplied one, this is not a
                // single-moment view, and the list is the feed or the user's own page.
                if (page.coverUrl == null && _state.value.coverUrl == null && targetMomentId == null &&
                    (userId == null || userId == currentProfile().uid)
                ) loadCover()
            }.onFailure {
                if (request == generation) _state.update { state -> state.copy(loading = false, errorMessage = it.message ?: "动态加载失败") }
            }
        }
    }

    fun loadMore() {
        // A null or blank cursor means the last page is already shown.
        val cursor = _state.value.nextCursor?.takeIf(String::isNotBlank) ?: return
        // Blocks paging while a refresh or another page load is running.
        if (_state.value.loading || _state.value.loadingMore) return
        val request = generation
        val startedAt = mutationRevision
        _state.update { it.copy(loadingMore = true, errorMessage = null) }
        moreJob = viewModelScope.launch {
            load(cursor).onSuccess { page ->
                if (request != generation) return@onSuccess
                val merged = mergePage(page.items, startedAt)
                // distinctBy keeps the first occurrence, so an item already in the list wins over
                // a same-id item from the new page.
                _state.update { current ->
                    current.copy(
                        items = (current.items + merged).distinctBy { it.id },
                        coverUrl = page.coverUrl?.takeIf(String::isNotBlank) ?: current.coverUrl,
                        // 与本次游标相同视为末页
                        nextCursor = page.nextCursor
                            ?.takeIf { it != cursor },
                        loadingMore = false
                    )
                }
            }.onFailure {
                // A stale failure is ignored; the refresh that made it stale has already set
                // loadingMore to false.
                if (request == generation) _state.update { state ->
                    state.copy(loadingMore = false, errorMessage = it.message ?: "加载更多失败")
                }
            }
        }
    }

    fun changeCover(context: Context, uri: Uri) {
        // 只能修改自己的封面
        if (userId != null && userId != currentProfile().uid) {
            _state.update { it.copy(errorMessage = "不能修改朋友的封面") }
            return
        }
        if (_state.value.updatingCover) return
        viewModelScope.launch {
            _state.update { it.copy(updatingCover = true, errorMessage = null) }
            (uploadRepository ?: AppContainer.uploadRepository).uploadMedia(context, uri, "moment").onSuccess { url ->
                repository.setCover(url).onSuccess {
                    // The success notice travels through errorMessage, and consumeMessage clears
                    // it like an error.
                    _state.update { current -> current.copy(coverUrl = url, updatingCover = false, errorMessage = "封面已更新") }
                }.onFailure { error ->
                    _state.update { it.copy(updatingCover = false, errorMessage = error.message ?: "封面更新失败") }
                }
            }.onFailure { error ->
                _state.update { it.copy(updatingCover = false, errorMessage = error.message ?: "封面上传失败") }
            }
        }
    }

    fun toggleLike(moment: Moment) {
        // This snapshot decides the like direction and holds the values restored on failure.
        val current = _state.value.items.firstOrNull { it.id == moment.id } ?: return
        // add returns false while a request for this moment is pending, so repeated taps are
        // ignored.
        if (!liking.add(moment.id)) return
        val actor = currentProfile()
        // 乐观更新
        updateMoment(moment.id) { m ->
            val nextCount = if (current.likedByMe) m.likeCount - 1 else m.likeCount + 1
            val nextUsers = if (current.likedByMe) {
                m.likeUsers.filterNot { it.userId == actor.uid }
            } else {
                val name = actor.nickname.ifBlank { actor.username }
                (m.likeUsers + MomentLikeUser(actor.uid, name)).distinctBy { it.userId }
            }
            m.copy(likedByMe = !current.likedByMe, likeCount = nextCount.coerceAtLeast(0), likeUsers = nextUsers)
        }
        viewModelScope.launch {
            try {
                val result = if (current.likedByMe) repository.unlike(moment.id) else repository.like(moment.id)
                // The identity transform only raises the revision, so pages requested during the
                // call still keep the local state after liking is cleared.
                result.onSuccess { updateMoment(moment.id) { it } }.onFailure { error ->
                    updateMoment(moment.id) {
                        it.copy(likedByMe = current.likedByMe, likeCount = current.likeCount, likeUsers = current.likeUsers)
                    }
                    _state.update { it.copy(errorMessage = error.message ?: "操作失败") }
                }
            } finally {
                // Runs on success, on failure and on cancellation, so the moment never stays
                // locked.
                liking.remove(moment.id)
            }
        }
    }

    fun comment(momentId: Long, text: String, replyToUserId: Long? = null, replyToCommentId: Long? = null) {
        val content = text.trim()
        // Blank text is ignored, and only one comment request runs per moment at a time.
        if (content.isBlank() || !commenting.add(momentId)) return
        val actor = currentProfile()
        val target = _state.value.items.firstOrNull { it.id == momentId }
        // The reply name comes from the comment with a matching commentId, otherwise from any
        // comment by replyToUserId, otherwise from the moment's author when replying to them. It
        // is read from the state before the request starts.
        val replyName = target?.comments?.firstOrNull { it.commentId == replyToCommentId }?.name
            ?: target?.comments?.firstOrNull { it.userId == replyToUserId }?.name
            ?: target?.takeIf { replyToUserId == it.userId }?.name
        viewModelScope.launch {
            try {
                repository.comment(momentId, content, replyToUserId, replyToCommentId).onSuccess { commentId ->
                    updateMoment(momentId) {
                        val name = actor.nickname.ifBlank { actor.username }
                        val added = MomentComment(
                            commentId = commentId, userId = actor.uid, name = name, text = content,
                            replyToUserId = replyToUserId, replyToName = replyName, replyToCommentId = replyToCommentId
                        )
                        it.copy(comments = (it.comments + added).distinctBy { c -> c.commentId })
                    }
                }.onFailure { error ->
                    _state.update { it.copy(errorMessage = error.message ?: "评论失败") }
                }
            } finally {
                commenting.remove(momentId)
            }
        }
    }

    // Nothing is removed until the server confirms. Marking the id makes a page already in flight
    // drop it through mergePage.
    fun delete(momentId: Long) {
        viewModelScope.launch {
            repository.delete(momentId).onSuccess {
                mutationRevision += 1
                changed[momentId] = mutationRevision
                _state.update { it.copy(items = it.items.filterNot { moment -> moment.id == momentId }, errorMessage = "已删除") }
            }.onFailure { error ->
                _state.update { it.copy(errorMessage = error.message ?: "删除失败") }
            }
        }
    }

    fun consumeMessage() { _state.update { it.copy(errorMessage = null) } }

    private fun loadCover() {
        viewModelScope.launch {
            repository.cover().onSuccess { cover ->
                _state.update { it.copy(coverUrl = cover) }
            }.onFailure { error -> _state.update { it.copy(errorMessage = error.message ?: "封面加载失败") } }
        }
    }

    private suspend fun loadInitial(): Result<MomentPage> {
        // Without a target, a single page is loaded.
        val target = targetMomentId ?: return load(null)
        val seenCursors = mutableSetOf<String>()
        var cursor: String? = null
        while (true) {
            val result = load(cursor)
            // 目标动态可能跨页；游标必须能前进，重复游标视为服务端分页异常
            val page = result.getOrElse { return Result.failure(it) }
            page.items.firstOrNull { it.id == target }?.let {
                // nextCursor is set to null, so loadMore does nothing in single-moment view.
                return Result.success(page.copy(items = listOf(it), nextCursor = null))
            }
            // The search stops with a failure when the cursor is null, blank or already seen. For
            // example, cursors a, b, a stop at the second a.
            val nextCursor = page.nextCursor?.takeIf { it.isNotBlank() && seenCursors.add(it) }
                ?: return Result.failure(IllegalStateException("该动态已删除或不可见"))
            cursor = nextCursor
        }
    }

    private suspend fun load(cursor: String?): Result<MomentPage> = if (userId == null || userId <= 0L) {
        repository.feed(cursor)
    } else repository.userMoments(userId, cursor)
}
