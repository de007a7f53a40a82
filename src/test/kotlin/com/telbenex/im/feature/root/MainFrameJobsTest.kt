/*
 * Runs the main frame's jobs: friend requests, contact management, groups, member muting, the chat
 * list and its folders, saved notes and global search. The app's user goes through AppContainer
 * and the real view models, while other users are made by plain REST calls on an OkHttp client and
 * write through their own sockets. logIn switches the app between users and waits each time for a
 * new socket and a finished sync. @After logs out and waits for the socket to close, so the next
 * test starts with none. Waits use ScreenJobs.await on a StateFlow or waitFor on a condition.
 */
package com.telbenex.im.feature.root

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.telbenex.im.core.conversation.ConvIdUtil
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.domain.model.ComplaintCategory
import com.telbenex.im.feature.ScreenJobs
import com.telbenex.im.feature.ScreenJobs.await
import com.telbenex.im.feature.ScreenJobs.backend
import com.telbenex.im.feature.ScreenJobs.newName
import com.telbenex.im.feature.ScreenJobs.waitFor
import com.telbenex.im.feature.chat.ChatListScreen
import com.telbenex.im.feature.chat.ChatListViewModel
import com.telbenex.im.feature.contacts.ContactsScreen
import com.telbenex.im.feature.contacts.ContactsViewModel
import com.telbenex.im.feature.folders.ChatFoldersViewModel
import com.telbenex.im.feature.friend.ComplaintViewModel
import com.telbenex.im.feature.friend.EditFriendRemarkViewModel
import com.telbenex.im.feature.friend.FriendDetailViewModel
import com.telbenex.im.feature.friend.FriendSearchViewModel
import com.telbenex.im.feature.friend.NewFriendViewModel
import com.telbenex.im.feature.global.GlobalSearchViewModel
import com.telbenex.im.feature.group.CreateGroupViewModel
import com.telbenex.im.feature.group.GroupDetailViewModel
import com.telbenex.im.feature.group.GroupListViewModel
import com.telbenex.im.feature.group.GroupMemberManageScreen
import com.telbenex.im.feature.group.GroupMemberManageViewModel
import com.telbenex.im.feature.group.GroupQrViewModel
import com.telbenex.im.feature.group.InviteGroupMembersViewModel
import com.telbenex.im.feature.group.RemoveGroupMembersViewModel
import com.telbenex.im.feature.saved.SavedMessagesViewModel
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The main frame's jobs through the view models its screens use, as the signed-in app runs them
 * against the backend stand-in. The other users act through plain REST calls, as other devices.
 */
@RunWith(RobolectricTestRunner::class)
class MainFrameJobsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            // Reads backend once before any test, so whatever its first read sets up is done
            // before the first test starts.
            backend
        }
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A user's name, uid and token, as the REST helpers and socket frames need them.
     */
    private class User(val name: String, val uid: Long, val token: String)

    /**
     * One client serves every REST call and device socket.
     */
    private val http = OkHttpClient()

    /** A GET, or a POST of [body] (JSON; form routes take their fields in the query); returns `data`. */
    private fun call(path: String, body: String? = null, token: String? = null): JsonElement =
        http.newCall(
            Request.Builder().url("${backend.origin}/api/$path")
                .apply { if (token != null) header("Authorization", "Bearer $token") }
                .apply { if (body != null) post(body.toRequestBody("application/json".toMediaType())) }
                .build(),
        ).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject.get("data") }

    /** A new user signed in on another device. */
    private fun account(): User {
        val (name, phone) = newName()
        // The register body carries the code the backend recorded for this phone.
        call("sms/sendCode", """{"phone":"$phone","scene":"register"}""")
        call("auth/register", """{"username":"$name","password":"abc123","phone":"$phone","smsCode":"${backend.smsCode(phone)}"}""")
        // The uid and token come from the login's data object.
        val login = call("auth/login", """{"username":"$name","password":"abc123"}""").asJsonObject
        return User(name, login["uid"].asLong, login["token"].asString)
    }

    /** A new user signed in on this app, its socket open and synced. */
    private fun appUser(): User {
        val (name, phone) = newName()
        // The sync job from before login is kept, so synced can wait for the one this login
        // starts.
        val sync = AppContainer.chatSyncJob
        val user = ScreenJobs.loggedIn(name, phone)
        synced(sync)
        return User(name, user.userId, AppContainer.sessionManager.token!!)
    }

    private fun logIn(user: User) {
        // Logs out first, so the login opens a new socket and starts a new sync.
        AppContainer.authRepository.logout()
        val sync = AppContainer.chatSyncJob
        runBlocking { AppContainer.authRepository.login(user.name, "abc123") }.getOrThrow()
        synced(sync)
    }

    /** Waits for the socket and the sync it starts. */
    private fun synced(before: Job?) {
        waitFor("socket ready") { AppContainer.wsClient.connected.value }
        // A job identical to before is the old sync, so the wait needs a different job that has
        // finished; a null job keeps it waiting.
        waitFor("synced") { AppContainer.chatSyncJob.let { it !== before && it?.isActive == false } }
    }

    /** The app's user [from] asks [to] from another device, [to] accepts, and the app takes in the push. */
    private fun befriend(from: User, to: User) {
        // The empty body makes both of these calls POSTs, with their ids in the query.
        call("friend/request/send?toUserId=${to.uid}", "", from.token)
        val id = call("friend/request/received", token = to.token).asJsonArray
            .first { it.asJsonObject["fromId"].asLong == from.uid }.asJsonObject["id"].asLong
        call("friend/request/handle?requestId=$id&status=1", "", to.token)
        // Ends once the app's own friend list, updated by the push, holds the other user.
        waitFor("friend synced") { runBlocking { AppContainer.contactRepository.observeFriends().first() }.any { it.userId == to.uid } }
    }

    /** [user]'s own device signs in over the socket and sends [frame]; every frame it is sent goes to [replies]. */
    private fun deviceSends(user: User, frame: String, replies: MutableCollection<String> = ArrayList()): WebSocket =
        http.newWebSocket(
            Request.Builder().url("wss://127.0.0.1:${backend.port}/ws").build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
                    webSocket.send("""{"type":"AUTH","data":"${user.token}"}""")
                    webSocket.send(frame)
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Runs on OkHttp's reader thread, so callers that read replies while it runs
                    // pass a thread-safe collection such as LinkedBlockingQueue.
                    replies += text
                }
            },
        )

    /** A text message [from] sends [to] in their private chat, as a socket frame. */
    private fun privateText(from: User, to: User, msgId: String, text: String) =
        """{"type":"PRIVATE","data":{"msgId":"$msgId","convId":${ConvIdUtil.privateConvId(from.uid, to.uid)},"fromUid":${from.uid},"toUid":${to.uid},""" +
            """"msgType":"text","payload":"{\"content\":\"$text\"}","timestamp":${System.currentTimeMillis()}}}"""

    /** The real chat list over [list], in an activity of its own. */
    private fun showChatList(list: ChatListViewModel): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply {
            setContent {
                ChatListScreen(
                    onOpenChat = { _, _, _, _ -> }, onOpenSystemNotify = {}, onAddFriend = {}, onCreateGroup = {}, onScan = {},
                    editing = false, onEditingChange = {}, model = list,
                )
            }
        }

    @After
    fun logout() {
        // Logs out after each test and waits for the socket to close, so no connection carries
        // over to the next test.
        AppContainer.authRepository.logout()
        waitFor("socket closed") { !AppContainer.wsClient.connected.value }
    }

    @Test
    fun aFriendRequestWithAGreetingIsAcceptedAndEachListsTheOther() {
        val b = account()
        val a = appUser()
        // The search runs with the keyword set just before it.
        val search = FriendSearchViewModel().apply { onKeywordChange(b.name); search() }
        search.state.await("search finds B") { s -> s.results.any { it.userId == b.uid } }
        val detail = FriendDetailViewModel(b.uid)
        detail.state.await("B's profile") { it.detail?.userId == b.uid }
        detail.sendFriendRequest("你好，我是A")
        // A sent request is confirmed through the result's title.
        assertEquals("已发送申请", detail.state.await("request sent") { it.friendRequestResult != null }.friendRequestResult?.title)
        // Switches the app to B, who reads the request A sent.
        logIn(b)
        val requests = NewFriendViewModel()
        val request = requests.state.await("A's request") { s -> s.requests.any { it.fromId == a.uid } }.requests.first { it.fromId == a.uid }
        assertEquals("你好，我是A", request.content)
        requests.accept(request)
        // Accepting on B's side lists A among B's contacts; A then sees B after logging back in.
        ContactsViewModel().state.await("B lists A") { s -> s.friends.any { it.userId == a.uid } }
        logIn(a)
        ContactsViewModel().state.await("A lists B") { s -> s.friends.any { it.userId == b.uid } }
    }

    @Test
    fun aFriendIsRemarkedBlockedUnblockedReportedAndDeleted() {
        val b = account()
        val a = appUser()
        // befriend also waits until the app has B as a friend.
        befriend(a, b)
        val contacts = ContactsViewModel()
        // Also waits for refreshing to end, so the later refresh does not overlap this first one.
        contacts.state.await("B listed") { s -> !s.refreshing && s.friends.any { it.userId == b.uid } }
        EditFriendRemarkViewModel(b.uid).apply {
            // Waits for the loaded remark before editing, so the load cannot overwrite the new
            // text.
            state.await("remark loaded") { it.remark.isNotEmpty() }
            onRemarkChange("老同学")
            save()
            state.await("remark saved") { it.saved }
        }
        contacts.refresh()
        contacts.state.await("remark shown") { s -> s.friends.any { it.userId == b.uid && it.remark == "老同学" } }
        FriendDetailViewModel(b.uid).apply {
            blockFriend()
            state.await("blocked") { it.done }
        }
        // The block is read back from the server's block list for A.
        assertTrue(call("friend/block-list", token = a.token).asJsonArray.any { it.asJsonObject["userId"].asLong == b.uid })
        FriendDetailViewModel(b.uid).apply {
            // The page then offers 移出黑名单 instead of 拉入黑名单.
            state.await("B's page reads blocked") { it.detail?.status == 2 }
            unblockFriend()
            state.await("unblocked") { it.done }
        }
        assertTrue(call("friend/block-list", token = a.token).asJsonArray.none { it.asJsonObject["userId"].asLong == b.uid })
        ComplaintViewModel(b.uid).apply {
            category(ComplaintCategory.Harassment)
            content("反复发送骚扰消息")
            submit()
            state.await("report received") { it.receiptId != null }
        }
        // backend.complaints gives what the server received, with the category sent as harassment.
        assertTrue(backend.complaints().any { it["targetUserId"] == b.uid && it["category"] == "harassment" })
        FriendDetailViewModel(b.uid).apply {
            deleteFriend()
            state.await("deleted") { it.done }
        }
        contacts.refresh()
        contacts.state.await("B gone") { s -> s.friends.none { it.userId == b.uid } }
    }

    @Test
    fun aGroupCreatedByAListsItsMembersForBAndIsManaged() {
        val b = account()
        val c = account()
        val a = appUser()
        befriend(a, b)
        befriend(a, c)
        val create = CreateGroupViewModel()
        // Both friends must be loaded before members can be picked.
        create.friends.await("friends loaded") { it.size == 2 }
        create.updateName("周末爬山")
        // Only B joins at creation; C is invited afterwards.
        create.toggleMember(b.uid)
        create.create()
        val group = create.state.await("group created") { it.createdGroup != null }.createdGroup!!
        GroupListViewModel().groups.await("my groups list it") { list -> list.any { it.groupId == group.groupId } }
        val detail = GroupDetailViewModel(group.groupId)
        detail.updateName("周末徒步")
        detail.updateNotice("周六 8 点集合")
        detail.group.await("name and notice edited") { it?.name == "周末徒步" && it.notice == "周六 8 点集合" }
        InviteGroupMembersViewModel(group.groupId).apply {
            toggleMember(c.uid)
            invite()
            state.await("C invited") { it.invited }
        }
        // Three members: A, B and the invited C.
        detail.members.await("three members") { it.size == 3 }
        GroupMemberManageViewModel(group.groupId).apply {
            setAdmin(b.uid, true)
            // After setAdmin the member list reports B with role 1.
            members.await("B is admin") { list -> list.any { it.userId == b.uid && it.role == 1 } }
        }
        RemoveGroupMembersViewModel(group.groupId).apply {
            removableMembers.await("C removable") { list -> list.any { it.userId == c.uid } }
            toggleMember(c.uid)
            removeSelected()
            state.await("C removed") { it.removed }
        }
        val qr = GroupQrViewModel(group.groupId).state.await("group QR") { !it.loading }
        // The group's QR content carries its id.
        assertTrue(qr.qrContent.contains(group.groupId.toString()))
        detail.setMuteAll(true)
        detail.muteState.await("everyone muted") { it.muteAll }
        logIn(b)
        val seen = GroupDetailViewModel(group.groupId)
        // After C's removal, only A and B remain.
        seen.members.await("B sees A and B") { list -> list.map { it.userId }.toSet() == setOf(a.uid, b.uid) }
        seen.muteState.await("B sees the mute") { it.muteAll }
        // 通讯录's groups tab heads B's groups by section.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            ContactsScreen(onAddFriend = {}, onNewFriend = {}, onOpenSystemNotify = {}, onGroups = {}, onOpenFriendDetail = {}, onOpenGroup = { _, _ -> })
        }
        compose.onNodeWithText("群聊").performClick()
        waitFor("joined section") { compose.onAllNodesWithText("我加入的群聊 (1)").fetchSemanticsNodes().isNotEmpty() }
        seen.quitGroup()
        // closed turns true once B has left the group.
        seen.closed.await("B quit") { it }
        GroupListViewModel().groups.await("B's groups drop it") { list -> list.none { it.groupId == group.groupId } }
    }

    @Test
    fun aUsersPageEndsWithTheProfileWhenARefreshClearsTheCacheMidRead() {
        val b = account()
        appUser()
        // The stand-in holds the profile read in flight while the refresh runs.
        val inFlight = CountDownLatch(1)
        val release = CountDownLatch(1)
        // Runs for each API request; for friend/detail it marks the read as started, then blocks
        // until release.
        backend.beforeApi = { if (it.requestUrl?.encodedPath == "/api/friend/detail") inFlight.countDown().also { release.await() } }
        val detail = try {
            FriendDetailViewModel(b.uid).also {
                waitFor("profile read in flight") { inFlight.count == 0L }
                // The friend-list refresh (as on resume or after a FRIEND_* push) clears the profile cache.
                val refresh = CoroutineScope(Dispatchers.IO).launch { AppContainer.contactRepository.refreshFriends() }
                waitFor("list refreshed") { refresh.isCompleted }
            }
        } finally {
            backend.beforeApi = {}
            release.countDown()
        }
        // The read ends after the cache was cleared and must still yield B's profile.
        assertEquals(b.uid, detail.state.await("read ended") { !it.loading }.detail?.userId)
    }

    @Test
    fun aMemberMutedFromItsRowIsRefusedASendAndIsUnmuted() {
        val b = account()
        val a = appUser()
        befriend(a, b)
        // The group is created directly through the repository, with B as a member.
        val group = runBlocking { AppContainer.groupRepository.createGroup("读书会", listOf(b.uid)) }.getOrThrow()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            GroupMemberManageScreen(group.groupId, onBack = {}, onOpenMember = {})
        }
        // Waits until at least one node with the text exists, however many match.
        fun shown(text: String) = waitFor(text) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        // Clicks only the dialog's button with that text, not the row's button with the same
        // label.
        fun confirm(text: String) = compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        shown("禁言")
        // Taps the row's mute action; the dialog's confirmation follows.
        compose.onNodeWithText("禁言").performClick()
        confirm("禁言")
        // The row then offers 解除禁言, which shows the mute took effect.
        shown("解除禁言")
        // B speaks in the group from its own device and is refused.
        val replies = LinkedBlockingQueue<String>()
        val socket = deviceSends(
            b,
            """{"type":"GROUP","data":{"msgId":"mute-${b.uid}","convId":${group.groupId},"msgType":"text",""" +
                """"payload":"{\"content\":\"大家好\"}","timestamp":${System.currentTimeMillis()}}}""",
            replies,
        )
        // The refusal reaches B's own socket as a frame containing that text.
        waitFor("B refused") { replies.any { "你已被禁言" in it } }
        socket.close(1000, null)
        compose.onNodeWithText("解除禁言").performClick()
        confirm("解除")
        // The row offers 禁言 again once the member is unmuted.
        shown("禁言")
    }

    @Test
    fun aFolderShowsItsChatsAndTheListPinsMutesReadsAndDeletes() {
        val b = account()
        val c = account()
        val a = appUser()
        befriend(a, b)
        befriend(a, c)
        val withB = ConvIdUtil.privateConvId(a.uid, b.uid)
        // Creates the chat with C and sends a message in it, so it exists for the folder.
        val withC = runBlocking {
            AppContainer.chatRepository.ensurePrivateConversation(c.uid, c.name, null)
                .also { AppContainer.chatRepository.sendText(it, c.uid, "周报发你了") }
        }
        // B writes from its own device; the message arrives unread.
        val socket = deviceSends(b, privateText(b, a, "mf-${b.uid}", "在吗"))
        val list = ChatListViewModel()
        var chat = list.uiState.await("unread from B") { s -> s.conversations.any { it.convId == withB && it.unread > 0 && "在吗" in it.lastMsg } }
            .conversations.first { it.convId == withB }
        socket.close(1000, null)
        list.clearUnread(withB)
        list.uiState.await("read") { s -> s.conversations.first { it.convId == withB }.unread == 0 }
        list.togglePinned(chat)
        // Pinning puts B's chat first; the updated item is kept for toggleMuted.
        chat = list.uiState.await("pinned first") { s -> s.conversations.first().let { it.convId == withB && it.pinned } }.conversations.first()
        // The list runs one action at a time and drops the next while busy.
        waitFor("pin done") { !list.busy.value }
        list.toggleMuted(chat)
        list.uiState.await("muted") { s -> s.conversations.first { it.convId == withB }.mute }
        val folders = ChatFoldersViewModel()
        // Saves only after the first load finishes, because the model drops actions while busy.
        waitFor("folders loaded") { !folders.busy.value }
        // A null id creates a new folder holding only C's chat.
        folders.save(null, "同事", listOf(withC)) {}
        val folder = folders.folders.await("folder saved") { f -> f.any { it.name == "同事" } }.first { it.name == "同事" }
        assertEquals(listOf(withC), folder.conversationIds)
        // The chat list's folder tab shows only the folder's chats.
        showChatList(list)
        // Each row's preview is the message's text, not its stored payload.
        compose.onNodeWithText("在吗").assertExists()
        compose.onNodeWithText("同事").performClick()
        // Polls until B's chat is gone from the folder tab.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("在吗").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText(c.name).assertExists()
        // Waits until the list is idle, so the delete is not dropped.
        waitFor("list idle") { !list.busy.value }
        list.deleteConversations(listOf(withC))
        // Only the local list is checked: C's chat is gone and B's remains.
        list.uiState.await("deleted locally") { s -> s.conversations.none { it.convId == withC } && s.conversations.any { it.convId == withB } }
    }

    @Test
    fun aFolderTabMarksItsChatsReadAndMutesThemFromItsMenu() {
        val b = account()
        val a = appUser()
        befriend(a, b)
        val withB = ConvIdUtil.privateConvId(a.uid, b.uid)
        val list = ChatListViewModel()
        // The new friendship leaves an unread entry in the chat with B.
        list.uiState.await("B's friend notice unread") { s -> s.conversations.any { it.convId == withB && it.unread > 0 } }
        val folders = ChatFoldersViewModel()
        waitFor("folders loaded") { !folders.busy.value }
        folders.save(null, "朋友", listOf(withB)) {}
        val folder = folders.folders.await("folder saved") { f -> f.any { it.name == "朋友" } }.first { it.name == "朋友" }
        val activity = showChatList(list)
        // The screen's folder model drops an action while another, its first refresh too, runs.
        val screenFolders = ViewModelProvider(activity)[ChatFoldersViewModel::class.java]
        waitFor("folders refreshed") { !screenFolders.busy.value }
        compose.onNodeWithText("朋友").performTouchInput { longClick() }
        // Picks the menu item inside the popup rather than any other node with that text.
        compose.onNode(hasText("全部已读") and hasAnyAncestor(isPopup())).performClick()
        list.uiState.await("folder read") { s -> s.conversations.first { it.convId == withB }.unread == 0 }
        // Waits for the read action to finish so the next menu action is not dropped.
        waitFor("read done") { !screenFolders.busy.value }
        compose.onNodeWithText("朋友").performTouchInput { longClick() }
        compose.onNode(hasText("免打扰") and hasAnyAncestor(isPopup())).performClick()
        list.uiState.await("folder muted") { s -> s.conversations.first { it.convId == withB }.mute }
        // A muted folder's menu offers the way back.
        compose.onNodeWithText("朋友").performTouchInput { longClick() }
        compose.onNodeWithText("取消免打扰").assertExists()
        // 全部已读 done on another device clears the badge here too.
        deviceSends(b, privateText(b, a, "fr-${b.uid}", "还在吗")).also { list.uiState.await("unread again") { s -> s.conversations.first { it.convId == withB }.unread > 0 } }.close(1000, null)
        // Marks the folder read over REST as A's other device, with the conversation ids in the
        // body. The push that follows clears the unread count here.
        call("chat-folders/${folder.id}/read", """{"conversationIds":[$withB]}""", a.token)
        list.uiState.await("read on the other device") { s -> s.conversations.first { it.convId == withB }.unread == 0 }
    }

    @Test
    fun aSavedNoteIsBrowsedAndGlobalSearchFindsAFriend() {
        val b = account()
        val a = appUser()
        befriend(a, b)
        // The private conversation of A with A is the saved-notes chat.
        val self = ConvIdUtil.privateConvId(a.uid, a.uid)
        runBlocking {
            AppContainer.chatRepository.ensurePrivateConversation(a.uid, "我的收藏", null)
            AppContainer.chatRepository.sendText(self, a.uid, "记得买牛奶")
        }
        val saved = SavedMessagesViewModel()
        // Each poll reloads the saved list and waits for that load, until the note appears.
        waitFor("note saved") {
            saved.reload()
            waitFor("loaded") { !saved.state.value.loading }
            saved.state.value.items.any { it.payload.contains("记得买牛奶") }
        }
        val search = GlobalSearchViewModel()
        search.onKeywordChange(b.name)
        // Past the typing debounce: the paused main looper's clock moves only when told.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // The keyword check ties the state to this search, and the friend results must be exactly
        // B.
        search.state.await("friend found") { s -> s.keyword == b.name && !s.loading && s.friends.map { it.userId } == listOf(b.uid) }
    }
}
