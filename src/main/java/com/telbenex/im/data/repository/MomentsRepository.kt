/*
 * Wraps the moments endpoints of TelbenexApi and turns each reply into a Kotlin Result, so callers
 * never see thrown network or parsing errors. Every call checks both the HTTP status and the
 * body's isSuccess flag. The call then either reads data from the loosely typed JSON payload or
 * fails with the server's displayMessage, or with a local fallback text. Feed and notification
 * pages go through shared helpers that accept an object holding a list/items/records array, or a
 * bare array. resolveNotificationActions builds on feed, paging through it to label comment
 * notifications.
 */
package com.telbenex.im.data.repository

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.telbenex.im.core.network.ApiResult
import com.telbenex.im.core.network.MomentCommentRequest
import com.telbenex.im.core.network.MomentCoverRequest
import com.telbenex.im.core.network.MomentCreateRequest
import com.telbenex.im.core.network.TelbenexApi
import com.telbenex.im.core.network.arrayOrEmpty
import com.telbenex.im.core.network.intOrZero
import com.telbenex.im.core.network.longOrZero
import com.telbenex.im.core.network.stringOrNull
import com.telbenex.im.domain.model.Moment
import com.telbenex.im.domain.model.MomentComment
import com.telbenex.im.domain.model.MomentLikeUser
import com.telbenex.im.domain.model.MomentNotify
import java.util.concurrent.CancellationException
import retrofit2.Response

/**
 * Holds no state besides the API client, so all methods may be called in any order and
 * concurrently.
 */
class MomentsRepository(
    private val api: TelbenexApi
) {
    /**
     * Success may carry null: a missing, JSON-null or blank payload all mean no cover is set, and
     * only a transport or server failure yields Result.failure.
     */
    suspend fun cover(): Result<String?> = try {
        val response = api.momentCover()
        val result = response.body()
        if (response.isSuccessful && result?.isSuccess == true) {
            val coverUrl = when (val data = result.data) {
                null, JsonNull.INSTANCE -> null
                else -> when {
                    // The cover URL comes either from the first of these keys in an object payload
                    // or from a bare string payload, whose asString is wrapped so that a
                    // non-string payload becomes null instead of throwing.
                    data.isJsonObject -> data.asJsonObject.stringOrNull("coverUrl", "url", "cover")
                    else -> runCatching { data.asString }.getOrNull()
                }
            }?.takeIf { it.isNotBlank() }
            Result.success(coverUrl)
        } else Result.failure(Exception(result?.displayMessage ?: "封面加载失败"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun setCover(coverUrl: String): Result<String?> = try {
        val clean = coverUrl.trim()
        // This return leaves the whole function before any request is sent, so a blank or
        // whitespace-only URL never reaches the server.
        if (clean.isBlank()) return Result.failure(Exception("封面不能为空"))
        val response = api.setMomentCover(MomentCoverRequest(coverUrl = clean))
        val result = response.body()
        if (response.isSuccessful && result?.isSuccess == true) Result.success(result.displayMessage)
        else Result.failure(Exception(result?.displayMessage ?: "封面更新失败"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun feed(cursor: String? = null, size: Int = 20): Result<MomentPage> =
        loadMomentPage { api.momentsFeed(cursor = cursor, size = size) }

    suspend fun userMoments(userId: Long, cursor: String? = null, size: Int = 20): Result<MomentPage> =
        loadMomentPage { api.userMoments(userId = userId, cursor = cursor, size = size) }

    suspend fun create(
        content: String,
        images: List<String>,
        video: String = "",
        visibility: String = "public",
        includeUserIds: List<Long> = emptyList(),
        excludeUserIds: List<Long> = emptyList()
    ): Result<Long> = try {
        val clean = content.trim()
        // Blank entries are dropped before the cap, so with 11 entries of which 2 are blank
        // exactly 9 are sent, and any beyond the ninth non-blank one are discarded silently.
        val cleanImages = images.filter { it.isNotBlank() }.take(9)
        val cleanVideo = video.trim()
        // A post is rejected locally only when text, images and video are all empty after
        // cleaning; any one of them alone is enough.
        if (clean.isBlank() && cleanImages.isEmpty() && cleanVideo.isBlank()) {
            Result.failure(Exception("请填写内容或选择图片"))
        } else {
            val response = api.createMoment(
                MomentCreateRequest(content = clean, images = cleanImages, video = cleanVideo, visibility = visibility, includeUserIds = includeUserIds, excludeUserIds = excludeUserIds)
            )
            val result = response.body()
            if (response.isSuccessful && result?.isSuccess == true) {
                // A successful reply with no recognisable id still succeeds, with 0L, so callers
                // cannot rely on a positive id here.
                val momentId = result.data?.asObjectOrNull()?.longOrZero("id", "momentId", "moment_id") ?: 0L
                Result.success(momentId)
            } else Result.failure(Exception(result?.displayMessage ?: "发布失败"))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun like(id: Long): Result<String?> = try {
        val response = api.likeMoment(id)
        val result = response.body()
        if (response.isSuccessful && result?.isSuccess == true) Result.success(result.displayMessage)
        else Result.failure(Exception(result?.displayMessage ?: "点赞失败"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun unlike(id: Long): Result<String?> = try {
        val response = api.unlikeMoment(id)
        val result = response.body()
        if (response.isSuccessful && result?.isSuccess == true) Result.success(result.displayMessage)
        else Result.failure(Exception(result?.displayMessage ?: "取消点赞失败"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun comment(
        id: Long,
        text: String,
        replyToUserId: Long? = null,
        replyToCommentId: Long? = null
    ): Result<Long> = try {
        val clean = text.trim()
        if (clean.isBlank()) {
            Result.failure(Exception("评论不能为空"))
        } else {
            val response = api.commentMoment(
                id,
                MomentCommentRequest(
                    text = clean,
                    replyToUserId = replyToUserId,
                    replyToCommentId = replyToCommentId
                )
            )
            val result = response.body()
            if (response.isSuccessful && result?.isSuccess == true) {
                val commentId = result.data?.asObjectOrNull()?.longOrZero("id", "commentId") ?: 0L
                // Unlike create, a missing id counts as failure: the exception is caught below and
                // becomes Result.failure carrying this message, even though the server reported
                // success.
                if (commentId <= 0L) {
                    // 未返回评论 id 时按失败返回，提示用户刷新
                    throw IllegalStateException("评论已提交，请刷新查看")
                } else {
                    Result.success(commentId)
                }
            } else Result.failure(Exception(result?.displayMessage ?: "评论失败"))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun delete(id: Long): Result<String?> = try {
        // Non-positive ids are refused locally, matching the parsers below, which never produce
        // such ids.
        if (id <= 0L) return Result.failure(Exception("动态不存在"))
        val response = api.deleteMoment(id)
        val result = response.body()
        if (response.isSuccessful && result?.isSuccess == true) Result.success(result.displayMessage)
        else Result.failure(Exception(result?.displayMessage ?: "删除失败"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun notifyList(cursor: String? = null, size: Int = 20): Result<MomentNotifyPage> = try {
        val response = api.momentNotifyList(cursor = cursor, size = size)
        val result = response.body()
        if (response.isSuccessful && result?.isSuccess == true) {
            val dataObj = (result.data as? JsonObject)
            // The payload must be a bare array or an object holding an array under list, items or
            // records; any other shape fails here instead of silently yielding an empty page.
            val valid = (result.data?.isJsonArray == true) ||
                (dataObj?.let { obj ->
                    listOf("list", "items", "records").any { obj[it]?.isJsonArray == true }
                } == true)
            if (!valid) return Result.failure(Exception("朋友圈消息数据异常，请刷新重试"))
            val (pageObj, items) = pageItems(result.data)
            Result.success(
                MomentNotifyPage(
                items = items.mapNotNull { it.asObjectOrNull()?.toNotifyOrNull() },
                nextCursor = pageObj?.stringOrNull("nextCursor", "next_cursor", "cursor")
            ))
        } else Result.failure(Exception(result?.displayMessage ?: "通知加载失败"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * 为评论类通知解析互动文案（"回复了你的评论"/"回复了你"/"回复了评论"/"评论了你的动态"/"评论了动态"）。
     *
     * 通知只携带 momentId + commentId，回复关系（replyToUserId/replyToCommentId）从动态流中
     * 对应动态的评论数据得到（[feed]，最多 6 页，每页 50 条）；未匹配到的通知不出现在结果中。
     * 结果按通知 id 映射。
     */
    suspend fun resolveNotificationActions(items: List<MomentNotify>, viewerId: Long): Map<Long, String> {
        // Only comment notifications that carry a comment id can be matched against feed comments;
        // every other type gets no entry in the map.
        val commentNotifies = items.filter { it.type == "comment" && it.commentId != null }
        if (commentNotifies.isEmpty()) return emptyMap()
        // momentId -> 该动态下待解析的通知集合
        val pending = commentNotifies.groupBy { it.momentId }.toMutableMap()
        // A linked map keeps entries in the order they were resolved, which follows feed order
        // rather than the order of items.
        val result = linkedMapOf<Long, String>()
        // Holds every cursor already followed, so a backend that hands back an earlier cursor
        // cannot keep the loop running.
        val seenCursors = mutableSetOf<String?>()
        var cursor: String? = null
        // 逐页拉取动态流并按 momentId 匹配，最多 6 页 * 50 条
        var pages = 0
        while (pending.isNotEmpty()) {
            // A failed feed request ends the search quietly, leaving the entries resolved so far
            // as the result.
            val page = feed(cursor = cursor, size = 50).getOrNull() ?: break
            for (moment in page.items) {
                // The group for a moment is taken out as soon as the moment appears, so a
                // notification whose comment is absent from that moment's comment list stays
                // unresolved even if later pages are fetched.
                val notifies = pending.remove(moment.id) ?: continue
                val byId = moment.comments.associateBy { it.commentId }
                for (n in notifies) {
                    val comment = n.commentId?.let { byId[it] } ?: continue
                    // Example with viewerId 7: replyToUserId 7 and replyToCommentId 12 gives the
                    // first label, 7 with no comment id the second, 9 the third, and neither field
                    // set gives one of the two direct-comment labels depending on whether the
                    // moment's userId is 7.
                    val action = when {
                        // 回复的是本人的评论
                        comment.replyToUserId == viewerId && comment.replyToCommentId != null -> "回复了你的评论"
                        // 回复目标是本人，但无被回复的评论
                        comment.replyToUserId == viewerId -> "回复了你"
                        // 回复目标是他人
                        comment.replyToUserId != null && comment.replyToUserId!! != viewerId -> "回复了评论"
                        // 无回复目标：直接评论动态，区分是否本人动态
                        comment.replyToUserId == null && comment.replyToCommentId == null ->
                            if (moment.userId == viewerId) "评论了你的动态" else "评论了动态"
                        // 其余情况：回复了某条评论
                        else -> "回复了评论"
                    }
                    result[n.id] = action
                }
            }
            if (pending.isEmpty()) break
            // 翻页以继续匹配；后端无更多数据 / 重复游标则停止，避免死循环
            val next = page.nextCursor
            // The cursor checks come before the page count, so paging stops at the first blank or
            // repeated cursor even when fewer than six pages were read.
            if (next.isNullOrBlank() || !seenCursors.add(next)) break
            cursor = next
            // The counter rises after each fetched page and is compared with 6, so at most six
            // feed pages, and at most 300 moments at 50 per page, are scanned.
            if (++pages >= 6) break
        }
        return result
    }

    suspend fun readAllNotify(): Result<String?> = try {
        val response = api.readAllMomentNotify()
        val result = response.body()
        if (response.isSuccessful && result?.isSuccess == true) Result.success(result.displayMessage)
        else Result.failure(Exception(result?.displayMessage ?: "标记已读失败"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Shared by feed and userMoments: the block supplies only the request, and this helper applies
     * the same success check, page parsing and failure text to both.
     */
    private suspend fun loadMomentPage(block: suspend () -> Response<ApiResult<JsonElement>>): Result<MomentPage> = try {
        val response = block()
        val result = response.body()
        if (response.isSuccessful && result?.isSuccess == true) {
            val (pageObj, items) = pageItems(result.data)
            Result.success(
                MomentPage(
                items = items.mapNotNull { it.asObjectOrNull()?.toMomentOrNull() },
                nextCursor = pageObj?.stringOrNull("nextCursor", "next_cursor", "cursor"),
                coverUrl = pageObj?.stringOrNull("coverUrl", "cover_url", "cover")
            ))
        } else Result.failure(Exception(result?.displayMessage ?: "动态加载失败"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Returns the page object (null for a bare array) and the item array; a null, primitive or
     * unrecognised payload yields an empty array rather than an error.
     */
    private fun pageItems(data: JsonElement?): Pair<JsonObject?, JsonArray> {
        val obj = data as? JsonObject
        val items = obj?.arrayOrEmpty("list", "items", "records") ?: (data as? JsonArray ?: JsonArray())
        return obj to items
    }

    /**
     * Each field tries several key spellings in order and falls back to a default, so only a
     * missing or non-positive id makes the moment unusable.
     */
    private fun JsonObject.toMomentOrNull(): Moment? {
        val momentId = longOrZero("id", "momentId", "moment_id")
        if (momentId <= 0L) return null
        return Moment(
            id = momentId,
            userId = longOrZero("userId", "user_id", "uid"),
            name = stringOrNull("name", "nickname", "username") ?: "用户",
            avatarUrl = stringOrNull("avatarUrl", "avatar_url", "avatar"),
            content = stringOrNull("content", "text") ?: "",
            timeMs = longOrZero("timeMs", "time", "timestamp", "createdAt", "createTime"),
            visibility = stringOrNull("visibility") ?: "friends",
            images = arrayOrEmpty("images", "imageUrls", "image_urls").mapNotNull { it.asCleanString() },
            video = momentVideoUrl(),
            likedByMe = boolOrFalse("likedByMe", "liked_by_me", "isLiked"),
            likeCount = intOrZero("likeCount", "like_count", "likes"),
            likeUsers = arrayOrEmpty("likeUsers", "like_users", "likedUsers").mapNotNull { it.asObjectOrNull()?.toLikeUserOrNull() },
            comments = arrayOrEmpty("comments", "commentList", "comment_list").mapNotNull { it.asObjectOrNull()?.toCommentOrNull() }
        )
    }

    private fun JsonObject.toLikeUserOrNull(): MomentLikeUser? {
        val userId = longOrZero("userId", "user_id", "uid")
        if (userId <= 0L) return null
        return MomentLikeUser(
            userId = userId,
            name = stringOrNull("name", "nickname", "username") ?: "用户"
        )
    }

    private fun JsonObject.toCommentOrNull(): MomentComment? {
        val commentId = longOrZero("id", "commentId", "comment_id")
        if (commentId <= 0L) return null
        return MomentComment(
            commentId = commentId,
            userId = longOrZero("userId", "user_id", "uid"),
            name = stringOrNull("name", "nickname", "username") ?: "用户",
            text = stringOrNull("text", "content") ?: "",
            replyToUserId = longOrZero("replyToUserId", "reply_to_user_id").takeIf { it > 0 },
            replyToName = stringOrNull("replyToName", "reply_to_name"),
            replyToCommentId = longOrZero("replyToCommentId", "reply_to_comment_id").takeIf { it > 0 }
        )
    }

    private fun JsonObject.toNotifyOrNull(): MomentNotify? {
        // The notification id is read only from the id key, unlike the other parsers, which accept
        // several spellings.
        val notificationId = longOrZero("id")
        if (notificationId <= 0L) return null
        return MomentNotify(
            id = notificationId,
            momentId = longOrZero("momentId", "moment_id"),
            type = stringOrNull("type").orEmpty(),
            fromUid = longOrZero("fromUid", "from_uid", "fromUserId", "from_user_id"),
            fromName = stringOrNull("fromName", "from_name", "nickname", "name") ?: "用户",
            fromAvatar = stringOrNull("fromAvatar", "from_avatar", "avatar"),
            timeMs = longOrZero("time", "timeMs", "createdAt", "createTime"),
            action = stringOrNull("action").orEmpty(),
            commentText = stringOrNull("commentText", "comment_text"),
            momentPreview = stringOrNull("momentPreview", "moment_preview", "preview").orEmpty(),
            commentId = longOrZero("commentId", "comment_id").takeIf { it > 0 },
            isRead = intOrZero("isRead", "is_read") == 1 || boolOrFalse("read")
        )
    }

    /**
     * The first key that is present and not JSON null decides the result; if conversion throws,
     * false is used, and because false is non-null it still stops the search, so later keys are
     * not consulted.
     */
    private fun JsonObject.boolOrFalse(vararg names: String): Boolean {
        return names.firstNotNullOfOrNull { name ->
            get(name)?.takeIf { !it.isJsonNull }?.let { runCatching { it.asBoolean }.getOrDefault(false) }
        } ?: false
    }

    private fun JsonElement.asObjectOrNull(): JsonObject? = this.takeIf { it.isJsonObject }?.asJsonObject

    /**
     * JSON null, values that cannot be read as a string, and blank strings all become null, so
     * callers can drop them with mapNotNull.
     */
    private fun JsonElement.asCleanString(): String? {
        if (isJsonNull) return null
        return runCatching { asString }.getOrNull()?.takeIf { it.isNotBlank() }
    }
}
