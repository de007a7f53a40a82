/*
 * Drives the moments feed, publishing, notices and cover jobs through their view models against
 * the backend. The app's signed-in user works through AppContainer, and each extra user has its
 * own SessionManager and API client. people() builds the extra users first, then logs the app user
 * in and befriends each one through the contact repository and the friend's own API, and only
 * after that do tests create view models. Every view model action is asynchronous, so each one is
 * followed by a waitFor on the state it should reach before anything is asserted.
 */
package com.telbenex.im.feature.moments

import android.net.Uri
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.network.ApiClientFactory
import com.telbenex.im.core.network.LoginRequest
import com.telbenex.im.core.network.RegisterRequest
import com.telbenex.im.core.network.SmsCodeRequest
import com.telbenex.im.core.session.MomentsNoticeStore
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.data.repository.MomentsRepository
import com.telbenex.im.feature.ScreenJobs
import com.telbenex.im.feature.ScreenJobs.backend
import com.telbenex.im.feature.ScreenJobs.newName
import com.telbenex.im.feature.ScreenJobs.waitFor
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The moments jobs through their view models against the backend stand-in. The app's own user (A)
 * is AppContainer's session; friends act through their own session and client, like other phones.
 */
@RunWith(RobolectricTestRunner::class)
class MomentsJobsTest {
    companion object {
        /**
         * Reads backend once before any test in the class, so whatever its first read sets up is
         * done before the first test starts.
         */
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            backend
        }
    }

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Pairs one user's session with a MomentsRepository on that user's client, so feeds opened
     * through it are seen as that user.
     */
    private class Person(val name: String, val session: SessionManager, val moments: MomentsRepository) {
        // Read from the session on each access, so it reflects the uid saved at login.
        val uid get() = session.uid
        // Builds a new feed view model and blocks until its first load ends. Tests pass no userId
        // for the feed of friends' moments, a uid for that user's own page, and targetMomentId to
        // open one moment. The profile lambda reads the session only when it is called.
        fun feed(userId: Long? = null, targetMomentId: Long? = null) =
            MomentsViewModel(userId, moments, targetMomentId = targetMomentId, currentProfile = { session.profile.value })
                .apply { waitFor("feed") { !state.value.loading } }
    }

    /** Another phone: its own session and client, on the app's endpoints. */
    private fun phone(): Person = runBlocking {
        // Registration needs the SMS code the backend recorded for this phone, read back after
        // sendSmsCode; the !! fails the test if none was recorded.
        val (name, phone) = newName()
        val session = SessionManager(context)
        val api = ApiClientFactory(session, AppContainer.endpointManager).api
        api.sendSmsCode(SmsCodeRequest(phone))
        api.register(RegisterRequest(name, "secret1", phone, backend.smsCode(phone)!!, null))
        // The values are forced non-null, so a failed login stops the test here and no session is
        // left without a token.
        val login = api.login(LoginRequest(name, "secret1", "android", "device-$name")).body()!!.data!!
        // Stores the token and uid in the session this phone's client was built on, so its later
        // requests run as this user.
        session.saveLogin(login.token!!, login.uid!!, name, name, null, null, name)
        Person(name, session, MomentsRepository(api))
    }

    /** A, the app's signed-in user, then [friends] phones that each accepted A's request. */
    private fun people(friends: Int): List<Person> {
        val others = List(friends) { phone() }
        val (name, phone) = newName()
        ScreenJobs.loggedIn(name, phone)
        // Waits for the app's socket before any friend request is sent, so the pushes those
        // requests cause can reach the app.
        waitFor("socket") { AppContainer.wsClient.connected.value }
        others.forEach { friend ->
            runBlocking {
                // A sends the request from the app. The friend then finds it among its received
                // requests by fromId and accepts it with status 1.
                AppContainer.contactRepository.sendFriendRequest(friend.uid, "").getOrThrow()
                val api = ApiClientFactory(friend.session, AppContainer.endpointManager).api
                // first throws if A's request has not reached the friend, and that fails the test.
                val request = api.friendRequests().body()!!.data!!.asJsonArray
                    .first { it.asJsonObject["fromId"].asLong == AppContainer.sessionManager.uid }.asJsonObject["id"].asLong
                api.handleFriendRequest(request, 1)
            }
        }
        // The app user always comes first, so tests destructure it as a and the friends as b, c.
        return listOf(Person(name, AppContainer.sessionManager, AppContainer.momentsRepository)) + others
    }

    /**
     * Writes 4096 bytes into a cache file (0 up to 127, then wrapping through -128 to -1, sixteen
     * times over) and returns the file's Uri. Reusing a name overwrites the earlier file.
     */
    private fun picture(name: String) = Uri.fromFile(File(context.cacheDir, name).apply { writeBytes(ByteArray(4096) { it.toByte() }) })

    @Test
    fun momentForChosenFriendsReachesOnlyThem() {
        // Two friends: b is picked as the only viewer, and c must see nothing.
        val (a, b, c) = people(2)
        val publish = MomentPublishViewModel()
        publish.updateContent("周末爬山")
        publish.addImages(listOf(picture("hill1.jpg"), picture("hill2.jpg")))
        // includeSome with only b's uid limits who may see the moment.
        publish.updateVisibilityUsers("includeSome", setOf(b.uid))
        publish.publish(context)
        // Ends on success, or once publishing has stopped with a message; the assertion then
        // prints that message if publishing failed.
        waitFor("published") { publish.state.value.published || publish.state.value.message != null && !publish.state.value.publishing }
        assertTrue(publish.state.value.message, publish.state.value.published)

        // single fails if b sees anything other than exactly one moment.
        val seen = b.feed().state.value.items.single()
        assertEquals(a.uid, seen.userId)
        assertEquals("周末爬山", seen.content)
        assertEquals(2, seen.images.size)
        assertTrue(c.feed().state.value.items.isEmpty())
        // A's own page shows it to A whatever its visibility.
        assertEquals(seen.id, a.feed(userId = a.uid).state.value.items.single().id)
    }

    @Test
    fun likesCommentsAndRepliesComeBackAsNoticesThatOpenTheMoment() {
        val (a, b) = people(1)
        // A posts directly through its repository, without the publish view model.
        val id = runBlocking { a.moments.create("新家", emptyList()).getOrThrow() }
        val feedB = b.feed()
        feedB.toggleLike(feedB.state.value.items.single())
        feedB.comment(id, "恭喜")
        // Waits both for the comment to appear and for liking to empty, so the like request has
        // also completed.
        waitFor("comment") { feedB.state.value.items.single().comments.isNotEmpty() && feedB.liking.isEmpty() }
        val comment = feedB.state.value.items.single().comments.single()
        // The MOMENTS_NOTIFY push sets A's badge.
        waitFor("badge") { MomentsNoticeStore.hasUnread.value }

        // A replies to B's comment from A's feed; B sees the reply addressed to B, then takes the like back.
        val feedA = a.feed()
        // A's new feed lists B as the only liker.
        assertEquals(listOf(b.name), feedA.state.value.items.single().likeUsers.map { it.name })
        // Passing the comment's author and id makes this a reply to B's comment, not a top-level
        // comment.
        feedA.comment(id, "谢谢", comment.userId, comment.commentId)
        waitFor("reply") { feedA.state.value.items.single().comments.size == 2 }
        // B's existing view model reloads so that it holds A's reply.
        feedB.refresh()
        waitFor("refresh") { !feedB.state.value.loading && feedB.state.value.items.single().comments.size == 2 }
        // The second toggle takes B's like back.
        feedB.toggleLike(feedB.state.value.items.single())
        waitFor("unlike") { feedB.liking.isEmpty() }
        val reply = feedB.state.value.items.single().comments.last()
        assertEquals(b.name, reply.replyToName)
        assertEquals(comment.commentId, reply.replyToCommentId)
        // Checked on a new feed, so the count comes from the server and not from B's local state.
        assertEquals(0, b.feed().state.value.items.single().likeCount)

        // A's notices: the like and the comment, read once listed; the comment opens its moment.
        val notices = MomentNotifyViewModel()
        // Creating the notices view model lists the notices and marks them read, which also clears
        // the badge checked next.
        waitFor("notices") { notices.state.value.items.size == 2 && notices.state.value.items.all { it.isRead } }
        assertFalse(MomentsNoticeStore.hasUnread.value)
        var opened: Pair<Long, Long>? = null
        // Runs the open action for each notice. The last call to the first callback must carry the
        // moment id and the comment id.
        notices.state.value.items.forEach { MomentNotifyOpenItemAction(it, { m, n -> opened = m to n }, { _, _ -> })() }
        assertEquals(id to comment.commentId, opened)
        // Opening the feed at targetMomentId shows that moment with the comment the notice pointed
        // to.
        val detail = a.feed(targetMomentId = id).state.value.items.single()
        assertTrue(detail.comments.any { it.commentId == comment.commentId })
    }

    @Test
    fun feedPagesAndTheAuthorDeletesAMoment() {
        val (a, b) = people(1)
        // 22 moments visible to friends, two more than one page.
        runBlocking { repeat(22) { a.moments.create("第${it}条", emptyList(), visibility = "friends").getOrThrow() } }
        val feedB = b.feed()
        // The first load gives a page of 20. loadMore fetches the remaining 2, and nextCursor is
        // then null because no further page exists.
        assertEquals(20, feedB.state.value.items.size)
        feedB.loadMore()
        waitFor("page 2") { feedB.state.value.items.size == 22 }
        assertNull(feedB.state.value.nextCursor)
        // A's page as B sees it also stops at 20 until more is loaded.
        assertEquals(20, b.feed(userId = a.uid).state.value.items.size)

        val mine = a.feed(userId = a.uid)
        val newest = mine.state.value.items.first()
        // The first item on A's own page is deleted; a new feed for B must also lack it.
        mine.delete(newest.id)
        waitFor("deleted") { mine.state.value.items.none { it.id == newest.id } }
        assertTrue(b.feed().state.value.items.none { it.id == newest.id })
    }

    @Test
    fun coverAndVideoGoUpThroughTheUploader() {
        val (a, b) = people(1)
        val mine = a.feed(userId = a.uid)
        mine.changeCover(context, picture("cover.jpg"))
        // changeCover reports success through errorMessage, so the wait ends once updating stops
        // and a message is set.
        waitFor("cover") { !mine.state.value.updatingCover && mine.state.value.errorMessage != null }
        assertEquals("封面已更新", mine.state.value.errorMessage)
        val cover = mine.state.value.coverUrl!!
        val feed = a.feed()
        // A's friends feed picks up the same cover URL.
        waitFor("feed cover") { feed.state.value.coverUrl == cover }
        // A friend sees A's cover on A's page but cannot change it.
        val friendPage = b.feed(userId = a.uid)
        assertEquals(cover, friendPage.state.value.coverUrl)
        // Asserted without a wait, so refusing to change a friend's cover must set its message
        // before the call returns.
        friendPage.changeCover(context, picture("cover2.jpg"))
        assertEquals("不能修改朋友的封面", friendPage.state.value.errorMessage)

        // One video, or up to nine pictures, never both.
        val publish = MomentPublishViewModel()
        // Ten pictures are offered and nine are kept.
        publish.addImages((1..10).map { picture("p$it.jpg") })
        assertEquals(9, publish.state.value.imageUris.size)
        // A video is refused while pictures are chosen.
        publish.setVideo(picture("clip.mp4"))
        assertEquals("已选择图片，不能再选择视频", publish.state.value.message)
        // Iterates the list read before any removal, so each picture in it is removed.
        publish.state.value.imageUris.forEach(publish::removeImage)
        // With no pictures left, the same file is accepted as the video.
        publish.setVideo(picture("clip.mp4"))
        publish.publish(context)
        waitFor("published") { publish.state.value.published || publish.state.value.message != null && !publish.state.value.publishing }
        assertTrue(publish.state.value.message, publish.state.value.published)
        val video = b.feed().state.value.items.single()
        // The feed holds an https URL for the video, so it went up through the uploader and is not
        // the local file.
        assertTrue(video.video!!.startsWith("https://"))
        assertTrue(video.images.isEmpty())
    }
}
