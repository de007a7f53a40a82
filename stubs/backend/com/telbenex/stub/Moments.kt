// Stand-in for the Telbenex backend server (see StubBackend): moments. Posts with text, images or a video and a
// visibility (public, friends, private, includeSome, excludeSome with their user lists), the friends feed and one
// user's page, likes, comments and replies, deletion, the cover picture, and the like/comment notices with their
// MOMENTS_NOTIFY push. A viewer sees the likes and comments of itself, the author and its own friends only.
package com.telbenex.stub

internal class StubMoment(
    val id: Long,
    val userId: Long,
    val content: String,
    val images: List<String>,
    val video: String,
    val visibility: String,
    val include: Set<Long>,
    val exclude: Set<Long>,
    val createdAt: Long,
) {
    val likes = LinkedHashMap<Long, Long>()
    val comments = ArrayList<MomentComment>()
}

internal class MomentComment(val id: Long, val userId: Long, val text: String, val replyTo: MomentComment?, val replyToUserId: Long?, val createdAt: Long)

internal class MomentNotice(val id: Long, val toUid: Long, val moment: StubMoment, val type: String, val fromUid: Long, val comment: MomentComment?, val at: Long) {
    var read = false
}

internal class Moments(private val backend: StubBackend) {
    private val posts = LinkedHashMap<Long, StubMoment>()
    private val covers = HashMap<Long, String>()
    private val notices = ArrayList<MomentNotice>()
    private var nextId = 1L

    private val users get() = backend.accounts.users

    private fun friends(a: Long, b: Long) = users[a]?.friends?.containsKey(b) == true

    /** Whether [viewer] may see [m]: always its author; never once the author blocked the viewer. */
    private fun canSee(viewer: Long, m: StubMoment): Boolean {
        val author = users[m.userId] ?: return false
        if (viewer == m.userId) return true
        if (author.deleted || viewer in author.blocked) return false
        val friend = friends(m.userId, viewer)
        return when (m.visibility) {
            "public" -> true
            "friends" -> friend
            "includeSome" -> friend && viewer in m.include
            "excludeSome" -> friend && viewer !in m.exclude
            else -> false
        }
    }

    private fun moment(call: Call): StubMoment =
        posts[call.param("id").toLongOrNull()]?.takeIf { canSee(call.uid, it) } ?: refuse(404, "动态不存在或已删除")

    private fun shown(viewer: Long, m: StubMoment, uid: Long) = uid == viewer || uid == m.userId || friends(viewer, uid)

    private fun name(uid: Long) = users[uid]?.nickname ?: "用户"

    private fun dto(viewer: Long, m: StubMoment) = mapOf(
        "id" to m.id,
        "userId" to m.userId,
        "name" to name(m.userId),
        "avatar" to users[m.userId]?.avatar,
        "content" to m.content,
        "timeMs" to m.createdAt,
        "visibility" to m.visibility,
        "images" to m.images,
        "video" to m.video.ifEmpty { null },
        "likedByMe" to (viewer in m.likes),
        "likeCount" to m.likes.keys.count { shown(viewer, m, it) },
        "likeUsers" to m.likes.keys.filter { shown(viewer, m, it) }.map { mapOf("userId" to it, "name" to name(it)) },
        "comments" to m.comments.filter { shown(viewer, m, it.userId) }.map { c ->
            mapOf(
                "id" to c.id,
                "userId" to c.userId,
                "name" to name(c.userId),
                "text" to c.text,
                "replyToUserId" to c.replyToUserId,
                "replyToName" to c.replyToUserId?.let(::name),
                "replyToCommentId" to c.replyTo?.id,
                "createdAt" to c.createdAt,
            )
        },
    )

    /** Newest first, after the moment id the cursor names. */
    private fun page(call: Call, viewer: Long, items: List<StubMoment>, extra: Map<String, Any?> = emptyMap()): Map<String, Any?> {
        val before = call.query("cursor")?.toLongOrNull() ?: Long.MAX_VALUE
        val size = call.long("size").toInt().takeIf { it in 1..50 } ?: 20
        val matching = items.filter { it.id < before && canSee(viewer, it) }.sortedByDescending { it.id }
        val page = matching.take(size)
        return mapOf(
            "list" to page.map { dto(viewer, it) },
            "nextCursor" to page.lastOrNull()?.id?.toString()?.takeIf { matching.size > size },
        ) + extra
    }

    private fun notify(to: Long, m: StubMoment, type: String, from: Long, comment: MomentComment? = null) {
        if (to == from || !canSee(to, m)) return
        val notice = MomentNotice(nextId++, to, m, type, from, comment, now())
        notices += notice
        backend.messaging.push(to, "MOMENTS_NOTIFY", noticeDto(notice))
    }

    private fun noticeDto(n: MomentNotice) = mapOf(
        "id" to n.id,
        "momentId" to n.moment.id,
        "type" to n.type,
        "fromUid" to n.fromUid,
        "fromName" to name(n.fromUid),
        "fromAvatar" to users[n.fromUid]?.avatar,
        "time" to n.at,
        "action" to if (n.type == "like") "赞了你的动态" else "评论了你的动态",
        "commentId" to n.comment?.id,
        "commentText" to n.comment?.text,
        "momentPreview" to n.moment.content.take(60).ifEmpty { if (n.moment.video.isNotEmpty()) "[视频]" else "[图片]" },
        "isRead" to if (n.read) 1 else 0,
    )

    init {
        with(backend) {
            route("POST", "moments") { call ->
                val body = call.json
                val content = body.str("content")?.trim().orEmpty()
                val images = body.getAsJsonArray("images")?.mapNotNull { it.asString.trim().ifEmpty { null } }.orEmpty()
                val video = body.str("video")?.trim().orEmpty()
                val visibility = body.str("visibility") ?: "public"
                val include = body.get("includeUserIds").longs().toSet()
                val exclude = body.get("excludeUserIds").longs().toSet()
                if (content.isEmpty() && images.isEmpty() && video.isEmpty()) refuse(400, "请填写内容或选择图片")
                if (content.length > 5_000) refuse(400, "内容最多 5000 字")
                if (images.size > 9) refuse(400, "最多选择 9 张图片")
                if (video.isNotEmpty() && images.isNotEmpty()) refuse(400, "图片和视频不能同时发布")
                if ((images + video).any { it.isNotEmpty() && !it.startsWith("https://") }) refuse(400, "图片或视频地址无效")
                when (visibility) {
                    "public", "friends", "private" -> if (include.isNotEmpty() || exclude.isNotEmpty()) refuse(400, "可见范围参数错误")
                    "includeSome" -> if (include.isEmpty() || exclude.isNotEmpty()) refuse(400, "请选择可见的好友")
                    "excludeSome" -> if (exclude.isEmpty() || include.isNotEmpty()) refuse(400, "请选择不可见的好友")
                    else -> refuse(400, "可见范围参数错误")
                }
                val moment = StubMoment(nextId++, call.uid, content, images, video, visibility, include, exclude, now())
                posts[moment.id] = moment
                mapOf("id" to moment.id, "createdAt" to moment.createdAt)
            }
            route("GET", "moments/feed") { call ->
                val me = call.me
                page(call, me.id, posts.values.filter { it.userId == me.id || it.userId in me.friends })
            }
            route("GET", "moments/user/{userId}") { call ->
                val user = accounts.user(call.param("userId").toLongOrNull() ?: 0L)
                page(call, call.uid, posts.values.filter { it.userId == user.id }, mapOf("coverUrl" to covers[user.id]))
            }
            route("POST", "moments/{id}/like") { call ->
                val moment = moment(call)
                if (moment.likes.putIfAbsent(call.uid, now()) == null) notify(moment.userId, moment, "like", call.uid)
                mapOf("likeCount" to moment.likes.size, "likedByMe" to true)
            }
            route("DELETE", "moments/{id}/like") { call ->
                val moment = moment(call)
                moment.likes.remove(call.uid)
                mapOf("likeCount" to moment.likes.size, "likedByMe" to false)
            }
            route("POST", "moments/{id}/comment") { call ->
                val moment = moment(call)
                val body = call.json
                val text = body.str("text")?.trim().orEmpty()
                if (text.isEmpty()) refuse(400, "评论不能为空")
                if (text.length > 1_000) refuse(400, "评论最多 1000 字")
                val replyTo = body.lng("replyToCommentId").takeIf { it > 0 }?.let { id ->
                    moment.comments.firstOrNull { it.id == id } ?: refuse(404, "评论不存在或已删除")
                }
                val replyToUserId = replyTo?.userId ?: body.lng("replyToUserId").takeIf { it > 0 }
                val comment = MomentComment(nextId++, call.uid, text, replyTo, replyToUserId, now())
                moment.comments += comment
                notify(moment.userId, moment, "comment", call.uid, comment)
                if (replyToUserId != null && replyToUserId != moment.userId) notify(replyToUserId, moment, "comment", call.uid, comment)
                mapOf("id" to comment.id, "commentId" to comment.id)
            }
            route("DELETE", "moments/{id}") { call ->
                val moment = moment(call)
                if (moment.userId != call.uid) refuse(403, "只能删除自己的动态")
                posts.remove(moment.id)
                notices.removeAll { it.moment === moment }
                "已删除"
            }
            route("GET", "moments/cover") { call -> mapOf("coverUrl" to covers[call.uid]) }
            route("PUT", "moments/cover") { call ->
                val url = call.json.str("coverUrl")?.trim().orEmpty()
                if (!url.startsWith("https://")) refuse(400, "封面地址无效")
                covers[call.uid] = url
                "封面已更新"
            }
            route("GET", "moments/notify") { call ->
                val before = call.query("cursor")?.toLongOrNull() ?: Long.MAX_VALUE
                val size = call.long("size").toInt().takeIf { it in 1..50 } ?: 20
                val mine = notices.filter { it.toUid == call.uid && it.id < before && canSee(call.uid, it.moment) }.sortedByDescending { it.id }
                val page = mine.take(size)
                mapOf("list" to page.map(::noticeDto), "nextCursor" to page.lastOrNull()?.id?.toString()?.takeIf { mine.size > size })
            }
            route("POST", "moments/notify/readAll") { call ->
                notices.filter { it.toUid == call.uid }.forEach { it.read = true }
                "已全部标为已读"
            }
        }
    }
}
