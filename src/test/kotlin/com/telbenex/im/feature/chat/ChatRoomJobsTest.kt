/*
 * Drives the chat room end to end under Robolectric: user A is the app's signed-in session, and
 * each Peer is a second account that talks to the same backend over raw REST calls and its own
 * WebSocket. Every test starts from twoFriendsInAChat, which signs in a fresh A, makes B a friend
 * and opens a ChatRoomViewModel on their private conversation. Tests then act through A's view
 * models or composed screens and check the result on both sides. On A's side they wait on view
 * model state; on B's side they wait on frames B's socket has collected. MediaStoreDouble backs
 * the share and gallery tests with an in-memory media provider whose file bytes live in the cache
 * directory.
 */
package com.telbenex.im.feature.chat

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.telbenex.im.core.conversation.ConvIdUtil
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.notification.TelbenexNotificationHelper
import com.telbenex.im.core.share.IncomingShareStore
import com.telbenex.im.domain.model.ChatAppearancePreset
import com.telbenex.im.domain.model.ForwardTarget
import com.telbenex.im.domain.model.Message
import com.telbenex.im.domain.model.editText
import com.telbenex.im.domain.model.localOnly
import com.telbenex.im.feature.ScreenJobs
import com.telbenex.im.feature.ScreenJobs.await
import com.telbenex.im.feature.ScreenJobs.backend
import com.telbenex.im.feature.ScreenJobs.newName
import com.telbenex.im.feature.ScreenJobs.waitFor
import com.telbenex.im.feature.chat.forward.ForwardMessageViewModel
import com.telbenex.im.navigation.Routes
import com.telbenex.im.navigation.TelbenexAppRoot
import com.telbenex.im.ui.components.generateQrBitmap
import com.telbenex.im.ui.components.saveVideoFileToGallery
import com.telbenex.im.ui.theme.palette
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The chat room's jobs through ChatRoomViewModel (and the pieces the screen opens beside it), as
 * the signed-in app A runs them against the backend stand-in. B is another device: plain REST and
 * WebSocket calls to the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatRoomJobsTest {
    /**
     * Class-wide helpers shared by the tests and every Peer: one OkHttp client, one Gson and the
     * REST call wrapper.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            // The value is discarded; reading it is the whole effect.
            backend
        }

        // Built once Conscrypt leads the providers (ScreenJobs.backend), so OkHttp picks its TLS.
        private val http by lazy { backend.run { OkHttpClient() } }
        private val gson = Gson()

        /**
         * Sends one request to the backend's /api/ path and returns only the "data" member of the
         * JSON reply. A null form means a GET unless get is passed, and the reply body is parsed
         * as a JSON object whatever the status code. For example, call("friend/request/received",
         * null, token) is a GET with a bearer header, while call("auth/login", "{...}", null) is
         * an unauthenticated POST.
         */
        private fun call(path: String, form: String?, token: String?, get: Boolean = form == null): JsonElement? =
            http.newCall(
                Request.Builder().url("${backend.origin}/api/$path")
                    .apply { if (token != null) header("Authorization", "Bearer $token") }
                    .apply {
                        // A request without a body stays a GET; the form is only read here, so a
                        // null form with get = false fails on the `!!`.
                        if (!get) {
                            // The body type is chosen by its first character: "{\"phone\":...}"
                            // goes as JSON, "toUserId=5&content=hi" goes as a URL-encoded form.
                            val type = if (form!!.startsWith("{")) "application/json" else "application/x-www-form-urlencoded"
                            post(form.toRequestBody(type.toMediaType()))
                        }
                    }
                    .build(),
            ).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject.get("data") }
    }

    /**
     * Hosts setContent for the tests that draw real screens; tests that only use view models never
     * touch it.
     */
    @get:Rule
    val compose = createComposeRule()

    private val app = RuntimeEnvironment.getApplication()
    private var me = 0L
    private lateinit var b: Peer
    /**
     * The room view model for A's chat with B, built fresh for each test after B exists.
     */
    private lateinit var room: ChatRoomViewModel
    private val convId get() = ConvIdUtil.privateConvId(me, b.uid)

    /**
     * Runs for each test instance, before the compose rule starts its activity, so Robolectric can
     * resolve ComponentActivity.
     */
    init {
        // The compose rule's host activity: ui-test-manifest declares it, the app's manifest doesn't.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }

    /** Another user's device: an account made over REST and a socket that keeps every frame it is sent. */
    private inner class Peer(friend: Boolean = true) {
        /**
         * Only the name half of newName is used here; init asks newName again for the phone.
         */
        val name = newName().first
        val uid: Long
        val token: String
        /**
         * Every frame the socket delivers is appended here from OkHttp's listener thread while the
         * test thread reads it, hence a copy-on-write list; nothing is ever removed.
         */
        val frames = CopyOnWriteArrayList<JsonObject>()
        private val socket: WebSocket

        /**
         * Registers with an SMS code read from the backend, logs in for uid and token, then opens
         * the socket and waits for it to be ready. Only after that does it optionally become A's
         * friend.
         */
        init {
            val phone = newName().second
            call("sms/sendCode", """{"phone":"$phone","scene":"register"}""", null)
            call("auth/register", """{"username":"$name","password":"secret1","phone":"$phone","smsCode":"${backend.smsCode(phone)}"}""", null)
            val login = call("auth/login", """{"username":"$name","password":"secret1"}""", null)!!.asJsonObject
            uid = login["uid"].asLong
            token = login["token"].asString
            // Connects to the backend's port on loopback over TLS; authentication happens in
            // onOpen rather than in the handshake.
            socket = http.newWebSocket(
                Request.Builder().url("wss://127.0.0.1:${backend.port}/ws").build(),
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        // The first frame on the socket carries B's token as a plain string.
                        webSocket.send("""{"type":"AUTH","data":"$token"}""")
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        // Each text frame is parsed as a JSON object and kept, including replies
                        // and acks for B's own sends.
                        frames += JsonParser.parseString(text).asJsonObject
                    }
                },
            )
            // Blocks until a WS_READY frame has arrived, so no later send from this peer goes out
            // before it.
            await("WS_READY")
            if (friend) {
                // B asks A over REST; A then finds that request in its own received list and
                // accepts it with status 1, using the app session's token.
                call("friend/request/send", "toUserId=$me&content=hi", token)
                // Picks the request that came from this peer among any others A has pending; it
                // throws if none is listed yet.
                val id = call("friend/request/received", null, AppContainer.sessionManager.token)!!.asJsonArray
                    .first { it.asJsonObject["fromId"].asLong == uid }.asJsonObject["id"].asLong
                call("friend/request/handle", "requestId=$id&status=1", AppContainer.sessionManager.token)
                // Pulls the new friend into A's contact store; a failure here is swallowed so the
                // peer is still usable.
                runCatching { runBlocking { AppContainer.contactRepository.refreshFriends() } }
            }
        }

        /** The data of the first frame of [type] that [match]es, waiting for it. */
        fun await(type: String, match: (JsonObject) -> Boolean = { true }): JsonObject {
            // Scans all frames from the start each time, so it returns the earliest match in
            // arrival order. That includes frames that came before the call, and awaiting the same
            // type twice yields the same frame.
            var found: JsonObject? = null
            waitFor(type) {
                // The match predicate is only applied when data is an object; frames whose data is
                // null or not an object pass on type alone, but yield no result, and `?: found`
                // keeps any earlier hit.
                found = frames.firstOrNull { it["type"].asString == type && it["data"].let { d -> d == null || !d.isJsonObject || match(d.asJsonObject) } }
                    ?.get("data")?.takeIf { it.isJsonObject }?.asJsonObject ?: found
                found != null
            }
            return found!!
        }

        /**
         * Wraps data as {"type":...,"data":...} with Gson, the same envelope AUTH uses.
         */
        fun send(type: String, data: Map<String, Any?>) = socket.send(gson.toJson(mapOf("type" to type, "data" to data)))

        /** Sends [text] to A (or to [group]) as the app's PRIVATE / GROUP frame; returns its msgId. */
        fun say(text: String, extra: Map<String, Any?> = emptyMap(), group: Long = 0L, type: String = "text", frame: Map<String, Any?> = emptyMap()): String {
            // A fresh UUID per call, which is what tests later look up in A's message list.
            val msgId = UUID.randomUUID().toString()
            // A positive group switches to a GROUP frame whose convId is the group id and whose
            // toUid is 0. Otherwise it is a PRIVATE frame on the A–B conversation. The payload is
            // itself a JSON string: say("hi", mapOf("burnSeconds" to 5)) sends payload
            // {"content":"hi","burnSeconds":5}. Entries of frame are merged last at the top level,
            // so they add keys such as replyTo or replace the defaults.
            send(
                if (group > 0) "GROUP" else "PRIVATE",
                mapOf(
                    "msgId" to msgId, "convId" to if (group > 0) group else convId, "fromUid" to uid, "toUid" to if (group > 0) 0L else me,
                    "msgType" to type, "payload" to gson.toJson(mapOf("content" to text) + extra), "timestamp" to System.currentTimeMillis(),
                ) + frame,
            )
            return msgId
        }
    }

    /**
     * Payload travels as a string holding JSON, so it is parsed a second time; the result is null
     * when the payload has no content key.
     */
    private val JsonObject.content get() = JsonParser.parseString(this["payload"].asString).asJsonObject["content"]?.asString

    /** The message as A's chat room lists it, once it does. */
    private fun ChatRoomViewModel.shown(msgId: String, check: (Message) -> Boolean = { true }): Message {
        // Waits until a row with this id also passes check, then returns the row as it stands at
        // that moment.
        waitFor("message $msgId shown") { messages.value.any { it.msgId == msgId && check(it) } }
        return messages.value.first { it.msgId == msgId }
    }

    /** A types and sends [text]; returns its row once the stand-in acked it. */
    private fun ChatRoomViewModel.typeAndSend(text: String): Message {
        // Goes through the same input and send path the composer uses, so drafts and pending
        // replies or edits apply.
        onInputChange(text)
        send()
        // Any status other than "sending" ends the wait, a failed one included; rows are matched
        // by payload substring, so text contained in an earlier message's payload would match that
        // one.
        waitFor("$text acked") { messages.value.any { it.payload.contains(text) && it.status != "sending" } }
        return messages.value.first { it.payload.contains(text) }
    }

    /** Lets the main looper's clock run on: view models debounce on Main. */
    private fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Each test gets a new A account, a connected app socket, a friend B and a room, so no test
     * sees another's messages.
     */
    @Before
    fun twoFriendsInAChat() {
        // Both name and phone come from one newName call for A; each Peer calls it again for its
        // own.
        val (name, phone) = newName()
        ScreenJobs.loggedIn(name, phone)
        me = AppContainer.sessionManager.uid
        // Waits for the app's own WebSocket, so B's frames are delivered to A from the start.
        waitFor("socket ready") { AppContainer.wsClient.connected.value }
        b = Peer()
        // As the friend's page does before it opens the chat.
        assertEquals(convId, runBlocking { AppContainer.chatRepository.ensurePrivateConversation(b.uid, b.name, null) })
        room = ChatRoomViewModel(convId, b.uid, false)
    }

    @Test
    fun theScreenShowsThePeersMessageAndTypingAndSendsWhatIsTyped() {
        // B's first message is sent before the screen exists, so it has to come from what the app
        // stored while the chat was closed.
        val question = b.say("晚上吃什么？")
        // What MainActivity and BackgroundMessageController do on resume (the latter registers with the
        // first test's application only).
        TelbenexNotificationHelper.onAppForeground(app)
        // With the app marked as in the foreground, opening the screen counts as reading, and A
        // sends B a READ frame for the question.
        AppContainer.wsClient.activity.setForeground(true)
        // Every navigation callback is a no-op; only what the screen itself draws and sends is
        // checked.
        compose.setContent { ChatRoomScreen(convId, b.uid, false, b.name, null, 0L, {}, {}, {}, {}, {}, {}, { _, _ -> }) }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("晚上吃什么？").fetchSemanticsNodes().isNotEmpty() }
        // READ's msgIds is an array, so it is compared as text.
        assertTrue(b.await("READ")["msgIds"].toString().contains(question))
        // A typing action from B, which the screen shows as "正在输入…".
        b.send("CHAT_ACTION", mapOf("conversationType" to "PRIVATE", "targetId" to me, "action" to "typing", "operationId" to "op", "seq" to 1, "active" to true))
        compose.waitUntil(15_000) { compose.onAllNodesWithText("正在输入…", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("火锅")
        // Typing into the composer makes A send B an active typing action before anything is sent.
        assertEquals("typing", b.await("CHAT_ACTION") { it["active"].asBoolean }["action"].asString)
        compose.onNodeWithContentDescription("发送").performClick()
        // The message B gets is from A's uid and carries the typed text.
        assertEquals(me, b.await("PRIVATE") { it.content == "火锅" }["fromUid"].asLong)
        compose.waitUntil(15_000) { compose.onAllNodesWithText("火锅").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theChosenWallpaperIsDrawnBehindTheMessages() {
        // The preset is stored for A before the screen is composed, so the first frame already
        // uses it.
        AppContainer.chatAppearanceRepository.select(me, ChatAppearancePreset.Sand)
        room.typeAndSend("换了背景")
        compose.setContent { ChatRoomScreen(convId, b.uid, false, b.name, null, 0L, {}, {}, {}, {}, {}, {}, { _, _ -> }) }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("换了背景").fetchSemanticsNodes().isNotEmpty() }
        // NATIVE graphics mode lets the capture hold real pixels.
        val shot = compose.onRoot().captureToImage().asAndroidBitmap()
        val pixels = IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }
        val sand = ChatAppearancePreset.Sand.palette.background.toArgb()
        // Pixels must match the preset's background colour exactly, and more than a third must
        // match (integer division, so 900 of 2,700 is not enough). The message shows the counts on
        // failure.
        assertTrue("${pixels.count { it == sand }} of ${pixels.size}", pixels.count { it == sand } > pixels.size / 3)
    }

    @Test
    fun aLinkShowsItsPreviewAndIsOpenedOnlyAfterAsking() {
        // The backend serves a page whose only content is a title, and the chat shows that title
        // as the link's preview.
        val page = backend.publishPage("trip.html", "<html><head><title>周末露营攻略</title></head></html>".toByteArray(), "text/html; charset=utf-8")
        b.say("看看 $page")
        compose.setContent { ChatRoomScreen(convId, b.uid, false, b.name, null, 0L, {}, {}, {}, {}, {}, {}, { _, _ -> }) }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("周末露营攻略").fetchSemanticsNodes().isNotEmpty() }
        // Tapping the preview only opens a confirmation that shows the full URL; nothing is
        // launched.
        compose.onNodeWithText("周末露营攻略").performClick()
        compose.onNodeWithText("打开链接").assertExists()
        compose.onNodeWithText(page).assertExists()
    }

    @Test
    fun theSentMessageIsMarkedReadWhenThePeerReadsIt() {
        val mine = room.typeAndSend("收到请回")
        // B reports the message read as a READ frame, listing msgIds the way the app's own READ
        // does.
        b.send("READ", mapOf("convId" to convId, "msgIds" to listOf(mine.msgId)))
        room.shown(mine.msgId) { it.status == "read" }
    }

    @Test
    fun aReplyQuotesThePeersMessage() {
        val question = b.say("几点到？")
        // The pending reply is taken from the row A displays, so it quotes what A shows.
        room.markPendingReply(room.shown(question))
        room.typeAndSend("七点")
        // The quote travels as a replyTo object beside the payload, carrying the quoted msgId.
        assertEquals(question, b.await("PRIVATE") { it.content == "七点" }["replyTo"].asJsonObject["msgId"].asString)
        // Sending clears the pending reply.
        assertEquals(null, room.state.value.replyTo)
    }

    @Test
    fun aGroupShowsTheMembersTextAndMineMentionsTheChosenMember() {
        // B creates the group with A as the only listed member; the JSON body is picked because
        // the form starts with "{".
        val group = call("group/create", """{"groupName":"周末","memberIds":"$me"}""", b.token)!!.asJsonObject["groupId"].asLong
        // A group room takes the group conversation id, the group id as the peer, and true for
        // group.
        val chat = ChatRoomViewModel(ConvIdUtil.groupConvId(group), group, true)
        // B's group message mentions A; the room only has to list it.
        chat.shown(b.say("周末去哪？", mapOf("mentions" to listOf(me)), group))
        // An "@" at the end of the typed text opens the mention panel at once.
        chat.onInputChange("大家好 @")
        assertTrue(chat.state.value.showMentionPanel)
        chat.selectMention(b.uid, b.name)
        // Selecting replaces the bare "@" with "@name " and a trailing space.
        waitFor("mention inserted") { chat.state.value.input == "大家好 @${b.name} " }
        chat.send()
        val got = b.await("GROUP") { it.content == "大家好 @${b.name} " }
        // The mention goes in the payload as a list of uids, and only B's.
        assertEquals(listOf(b.uid), JsonParser.parseString(got["payload"].asString).asJsonObject["mentions"].asJsonArray.map { it.asLong })
    }

    @Test
    fun aGroupChatFetchesTheMembersToMentionWhenItOpens() {
        val group = call("group/create", """{"groupName":"初见","memberIds":"$me"}""", b.token)!!.asJsonObject["groupId"].asLong
        // Opened before the group's pages ever were: nothing else stores its members.
        val chat = ChatRoomViewModel(ConvIdUtil.groupConvId(group), group, true)
        // Both A and B must appear, creator and invited member.
        waitFor("members fetched") { chat.members.value.map { it.userId }.containsAll(listOf(me, b.uid)) }
    }

    @Test
    fun aRecallWithinTheLimitLeavesBothChats() {
        val mine = room.typeAndSend("发错了")
        // A recalls its own message within the limit; B is told by a SYSTEM frame with event
        // MEMBER_RECALL.
        room.recall(mine)
        assertEquals(mine.msgId, b.await("SYSTEM") { it["event"]?.asString == "MEMBER_RECALL" }["msgId"].asString)
        waitFor("gone from A") { room.messages.value.none { it.msgId == mine.msgId } }
        val hers = b.say("我也发错了")
        room.shown(hers)
        // B's own recall comes as a RECALL_PRIVATE frame naming the conversation and message.
        b.send("RECALL_PRIVATE", mapOf("convId" to convId, "msgId" to hers))
        waitFor("B's recall applied") { room.messages.value.none { it.msgId == hers } }
    }

    @Test
    fun aPickedImageAndVideoAreUploadedAndReachThePeerAtTheUrlsTheServerServes() {
        val picture = File(app.cacheDir, "photo.png")
        // A QR bitmap is a convenient way to get a real, decodable PNG of some size.
        picture.outputStream().use { generateQrBitmap("photo", 300).compress(Bitmap.CompressFormat.PNG, 100, it) }
        room.sendImages(app, listOf(Uri.fromFile(picture)))
        val image = b.await("PRIVATE") { it["msgType"].asString == "image" }
        // The message content is the URL the server serves the upload from, fetched here with B's
        // client.
        val bytes = http.newCall(Request.Builder().url(image.content!!).build()).execute().use { it.body!!.bytes() }
        // More than 100 bytes rules out an empty or error body; the URL is the failure message.
        assertTrue(image.content, bytes.size > 100)
        waitFor("A's image sent") { room.messages.value.any { it.msgType == "image" && it.status == "sent" } }
        // 4096 bytes counting 0, 1, ... as bytes (wrapping past 127), so the size check below is
        // exact.
        val clip = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        room.sendVideos(app, listOf(Uri.fromFile(clip)))
        val video = b.await("PRIVATE") { it["msgType"].asString == "video" }
        assertEquals(4096, http.newCall(Request.Builder().url(video.content!!).build()).execute().use { it.body!!.bytes() }.size)
    }

    @Test
    fun anEmptyPickedFileSaysWhyItIsNotSent() {
        // A zero-length file is refused before any upload and the reason is reported in
        // state.error.
        room.sendFiles(app, listOf(Uri.fromFile(File(app.cacheDir, "empty.txt").apply { writeText("") })))
        waitFor("told why") { room.state.value.error == "文件内容为空" }
    }

    @Test
    fun aStickerReachesThePeer() {
        // A sticker goes by URL with its size; B receives it as a sticker message naming that URL.
        room.sendSticker("https://oss.sticker-cdn.example/im/sticker/bq1/3.webp", 120, 120)
        val got = b.await("PRIVATE") { it["msgType"].asString == "sticker" }
        assertTrue(got["payload"].asString, got["payload"].asString.contains("bq1/3.webp"))
        // B answers far below A's question with a sticker that quotes it; tapping the quote goes up to the question.
        val question = room.typeAndSend("要哪个表情？")
        // Thirty later messages put A's question far above the newest one.
        room.shown((1..30).map { b.say("路上第${it}条") }.last())
        // The quote carries the original's msgId, sender, type and text, as replyTo does for text
        // replies.
        val quote = mapOf("msgId" to question.msgId, "fromUid" to me, "msgType" to "text", "content" to "要哪个表情？")
        // B's sticker reply, with replyTo merged at the top level of the frame.
        room.shown(b.say("https://oss.sticker-cdn.example/im/sticker/bq1/4.webp", type = "sticker", frame = mapOf("replyTo" to quote)))
        compose.setContent { ChatRoomScreen(convId, b.uid, false, b.name, null, 0L, {}, {}, {}, {}, {}, {}, { _, _ -> }) }
        // The sticker is in view, so the list opened at its end.
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("贴纸").fetchSemanticsNodes().isNotEmpty() }
        // Tapping the quoted text inside the sticker's reply scrolls the list.
        compose.onNodeWithText("要哪个表情？").performClick()
        // The sticker leaving the composition and the question appearing shows the list jumped up
        // to it.
        compose.waitUntil(15_000) {
            compose.onAllNodesWithContentDescription("贴纸").fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodesWithText("要哪个表情？").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun thePicturesOfTheChatAreSwipedThroughInThePreview() {
        val png = ByteArrayOutputStream().also { generateQrBitmap("photo", 300).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Two images B sends, each as a URL to a PNG the backend publishes.
        room.shown(b.say(backend.publishPage("one.png", png, "image/png"), type = "image"))
        room.shown(b.say(backend.publishPage("two.png", png, "image/png"), type = "image"))
        compose.setContent { ChatRoomScreen(convId, b.uid, false, b.name, null, 0L, {}, {}, {}, {}, {}, {}, { _, _ -> }) }
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("图片消息").fetchSemanticsNodes().size == 2 }
        // Opens the preview on the second picture, which shows as "2 / 2".
        compose.onAllNodesWithContentDescription("图片消息")[1].performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("2 / 2").fetchSemanticsNodes().isNotEmpty() }
        // A sideways swipe on the unzoomed picture turns to the one before.
        compose.onNode(hasScrollAction() and hasAnyDescendant(hasContentDescription("图片"))).performTouchInput { swipeRight() }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("1 / 2").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aShareFromAnotherAppSendsItsTextAndFileUnderItsOwnName() {
        // Registers MediaStoreDouble under the MediaStore authority for this test's resolver.
        Robolectric.setupContentProvider(MediaStoreDouble::class.java, MediaStore.AUTHORITY)
        // The double gives the first row id 1 and records its display name.
        val file = app.contentResolver.insert(MediaStore.Files.getContentUri("external"), ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, "itinerary.txt") })!!
        // Writes land in the cache file the double maps the row to.
        app.contentResolver.openOutputStream(file)!!.use { it.write("行程单".toByteArray()) }
        // An ACTION_SEND with both text and a stream, as another app would share them.
        IncomingShareStore.receive(app, Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "看看这个").putExtra(Intent.EXTRA_STREAM, file))
        // The import runs on its own; the draft is taken once its attachments are filled.
        room.sendShared(app, IncomingShareStore.draft.await("imported") { it?.attachments?.isNotEmpty() == true }!!)
        b.await("PRIVATE") { it.content == "看看这个" }
        // The text and the file arrive as separate messages.
        val got = JsonParser.parseString(b.await("PRIVATE") { it["msgType"].asString == "file" }["payload"].asString).asJsonObject
        // The file keeps the name the media store gives it, not a name from its URL.
        assertEquals("itinerary.txt", got["name"].asString)
        // The served bytes must decode to the same text written above.
        assertEquals("行程单", http.newCall(Request.Builder().url(got["content"].asString).build()).execute().use { it.body!!.string() })
    }

    @Test
    fun eachVideoIsSavedToTheGalleryOnceUnderAName() {
        // The returned provider instance lets the test read what was inserted.
        val gallery = Robolectric.setupContentProvider(MediaStoreDouble::class.java, MediaStore.AUTHORITY)
        // Two videos with different bytes at different URLs.
        val first = backend.publishPage("first.mp4", ByteArray(4096) { 1 }, "video/mp4")
        val second = backend.publishPage("second.mp4", ByteArray(4096) { 2 }, "video/mp4")
        // As the video player's save does: the cached copy of the URL, then the gallery.
        val again = listOf(first, second, first).map { url ->
            runBlocking { chatVideoCache.acquire(app, me, url).use { saveVideoFileToGallery(app, it.file).alreadySaved } }
        }
        // The repeated first URL reports it was already saved.
        assertEquals(listOf(false, false, true), again)
        // Only two rows were inserted, so the repeat added none.
        assertEquals(2, gallery.names.size)
    }

    @Test
    fun anEditShowsForBoth() {
        val mine = room.typeAndSend("明天见")
        // Editing reuses the composer: the input is replaced and send submits an edit rather than
        // a new message.
        room.startEdit(mine)
        room.onInputChange("后天见")
        room.send()
        // B gets a MESSAGE_UPDATED frame with the new content for that msgId.
        assertEquals("后天见", b.await("MESSAGE_UPDATED") { it["msgId"].asString == mine.msgId }["content"].asString)
        room.shown(mine.msgId) { it.editText() == "后天见" }
        // After the edit the composer leaves edit mode and its input is empty.
        waitFor("composer back") { room.state.value.editing == null && room.state.value.input == "" }
    }

    @Test
    fun anEditMadeFirstOnAnotherDeviceIsAConflictToContinueFrom() {
        val mine = room.typeAndSend("三点开会")
        room.startEdit(mine)
        room.onInputChange("五点开会")
        // An edit made through the API with A's own token, as another device of A's would make it,
        // based on revision 0.
        val edit = """{"convId":$convId,"type":"PRIVATE","msgId":"${mine.msgId}","expectedRevision":0,"requestId":"other","content":"四点开会","mentions":[]}"""
        call("conversation/messages/edit", edit, AppContainer.sessionManager.token)
        // A's room shows the other device's text before A sends its own edit.
        room.shown(mine.msgId) { it.editText() == "四点开会" }
        // This send is still based on the revision the edit started from, so the server rejects
        // it.
        room.send()
        // The conflict is reported in state, with the newer text available to show.
        waitFor("conflict") { room.state.value.editConflict }
        assertEquals("四点开会", room.state.value.editLatest)
        // Continuing moves the pending edit onto revision 1 while keeping A's input.
        room.continueEdit()
        waitFor("on the newer revision") { room.state.value.editing?.editRevision == 1 }
        room.send()
        // The second send succeeds, and B receives A's text.
        b.await("MESSAGE_UPDATED") { it["content"].asString == "五点开会" }
    }

    @Test
    fun deleteForMeKeepsThePeersCopyAndForEveryoneRemovesIt() {
        val first = room.typeAndSend("第一条")
        val second = room.typeAndSend("第二条")
        // Compose state, so setting it recomposes the dialog, and onDeleted emptying it closes the
        // dialog.
        var picked by mutableStateOf(listOf(first))
        compose.setContent {
            if (picked.isNotEmpty()) MessageDeleteDialog(picked, showAll = true, enabled = true, onDismiss = {}, onDeleted = { picked = emptyList() })
        }
        // The scope option starts unchecked, so this deletes for A only.
        compose.onNodeWithText("删除").performClick()
        // B is shown to have received the second message.
        b.await("PRIVATE") { it["msgId"].asString == second.msgId }
        waitFor("first gone for A") { picked.isEmpty() && room.messages.value.none { it.msgId == first.msgId } }
        // Deleting only for A sends B no MESSAGES_DELETED frame.
        assertTrue(b.frames.none { it["type"].asString == "MESSAGES_DELETED" })

        picked = listOf(second)
        // Checks the for-everyone option before deleting.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("删除").performClick()
        val deleted = b.await("MESSAGES_DELETED")
        // The scope and the first deleted msgId are compared together as one pair.
        assertEquals("EVERYONE" to second.msgId, deleted["scope"].asString to deleted["messages"].asJsonArray[0].asJsonObject["msgId"].asString)
        waitFor("second gone for A") { room.messages.value.none { it.msgId == second.msgId } }
        // B deletes its own for everyone from its device.
        val hers = room.shown(b.say("说错了")).msgId
        // B deletes its own message for everyone over REST; A learns of it only through its
        // socket.
        call("conversation/messages/delete", """{"convId":$convId,"type":"PRIVATE","scope":"EVERYONE","requestId":"x","messages":[{"msgId":"$hers","fromUid":${b.uid}}]}""", b.token)
        waitFor("B's gone for A") { room.messages.value.none { it.msgId == hers } }
        // A batch with a message only this device holds: that one goes here, the rest for everyone.
        val third = room.typeAndSend("第三条")
        // The first local-only row in A's list; the server never had it.
        val notice = room.messages.value.first { it.localOnly() }
        // The last dialog closes first, so the next one opens with its scope unchecked.
        compose.waitForIdle()
        picked = listOf(notice, third)
        // The scope is checked again because the previous dialog closed and this one starts
        // unchecked.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("删除").performClick()
        // Filtering on the msgId skips the earlier MESSAGES_DELETED frame, which await would
        // otherwise return again; only the server-held message is listed.
        assertEquals(third.msgId, b.await("MESSAGES_DELETED") { it.toString().contains(third.msgId) }["messages"].asJsonArray[0].asJsonObject["msgId"].asString)
        // The local-only notice is removed on A as well.
        waitFor("both gone for A") { room.messages.value.none { it.msgId == third.msgId || it.msgId == notice.msgId } }
    }

    @Test
    fun aPinnedMessageListsForBothUntilRemoved() {
        val mine = room.typeAndSend("集合地点：东门")
        room.pin(mine)
        // B is told of the pin by a MESSAGE_PINS_CHANGED frame.
        b.await("MESSAGE_PINS_CHANGED")
        // The pinned list for the same conversation, by id and type.
        val pins = PinnedMessagesViewModel(convId, "PRIVATE")
        waitFor("A's pins") { pins.pins.value.items.any { it.message.msgId == mine.msgId } }
        val theirs = room.shown(b.say("带伞")).msgId
        // B pins its own message over REST, and it must appear in A's list too.
        call("conversation/pins", """{"convId":$convId,"type":"PRIVATE","msgId":"$theirs","fromUid":${b.uid}}""", b.token)
        waitFor("B's pin shows for A") { pins.pins.value.items.any { it.message.msgId == theirs } }
        // Re-reads B's pin list on each call, so the asserts see the server's state at that
        // moment.
        val hers = { call("conversation/pins?convId=$convId&type=PRIVATE", null, b.token)!!.toString() }
        assertTrue(hers(), hers().contains(mine.msgId))
        // Removes every pinned entry at once by pin id, B's included.
        pins.remove(pins.pins.value.items.map { it.id })
        waitFor("unpinned") { pins.pins.value.items.isEmpty() }
        // After removal the server lists neither message for B.
        assertTrue(hers(), !hers().contains(mine.msgId) && !hers().contains(theirs))
    }

    @Test
    fun thePinnedStripLocatesTheMessageWhoseMenuThenUnpinsIt() {
        val mine = room.typeAndSend("集合地点：东门")
        // The thirty later messages put the pinned one out of view when the list opens at its end.
        room.shown((1..30).map { b.say("路上第${it}条") }.last())
        room.pin(mine)
        b.await("MESSAGE_PINS_CHANGED")
        compose.setContent { ChatRoomScreen(convId, b.uid, false, b.name, null, 0L, {}, {}, {}, {}, {}, {}, { _, _ -> }) }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("置顶消息").fetchSemanticsNodes().isNotEmpty() }
        // The list opens at its end, far below the pinned message.
        val bubble = hasText("集合地点：东门") and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)
        assertTrue(compose.onAllNodes(bubble).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("置顶消息").performClick()
        // Tapping the pinned strip scrolls the list until the bubble is composed.
        compose.waitUntil(15_000) { compose.onAllNodes(bubble).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(bubble).performSemanticsAction(SemanticsActions.OnLongClick)
        // The bubble's menu offers unpinning, and the server must drop the pin.
        compose.onNodeWithText("取消置顶").performClick()
        waitFor("unpinned") { !call("conversation/pins?convId=$convId&type=PRIVATE", null, b.token)!!.toString().contains(mine.msgId) }
    }

    @Test
    fun aBurnAfterReadMessageIsDeletedAfterItsDeadline() {
        // First a message: a chat with none is left out of the conversation list, and the room reads its timer there.
        val hers = room.shown(b.say("阅后即焚", mapOf("burnSeconds" to 5)))
        // A sets the same timer for the chat, which its own messages then carry.
        room.updateBurn(5)
        waitFor("burn set") { room.state.value.burnSeconds == 5 }
        val mine = room.typeAndSend("看完即焚")
        // A's message reaches B with burnSeconds 5 in its payload.
        assertEquals(5, b.await("PRIVATE") { it["msgId"].asString == mine.msgId }.let { JsonParser.parseString(it["payload"].asString).asJsonObject["burnSeconds"].asInt })
        val started = System.currentTimeMillis()
        // Starting the burn on B's message sets a deadline keyed by its identity.
        room.startBurn(hers)
        waitFor("deadline set") { room.burnDeadlines.value.containsKey(hers.identity) }
        waitFor("burnt") { room.messages.value.none { it.msgId == hers.msgId } }
        // Deletion may not come before the deadline; 4,000 ms allows for timing slack under the 5
        // seconds.
        assertTrue(System.currentTimeMillis() - started >= 4_000)
    }

    @Test
    fun aForwardedMessageReachesTheChosenFriendAndMySavedMessages() {
        // A third account, also a friend of A's.
        val c = Peer()
        val hers = room.shown(b.say("转给C看看"))
        val forward = ForwardMessageViewModel(listOf(hers.identity))
        // C is chosen from the friend targets once they list C.
        forward.toggleTarget(forward.friendTargets.await("C listed") { list -> list.any { it.targetId == c.uid } }.first { it.targetId == c.uid })
        // The saved-messages target is chosen from the recent targets.
        forward.toggleTarget(forward.recentTargets.await("saved listed") { list -> list.any { it.isSavedMessages } }.first { it.isSavedMessages })
        waitFor("source loaded") { forward.state.value.sources.isNotEmpty() }
        // A search that hides a chosen target leaves it chosen.
        forward.onKeywordChange(c.name)
        forward.recentTargets.await("saved hidden") { list -> list.none { it.isSavedMessages } }
        forward.forwardSelected()
        // C receives the forwarded text as a private message from A.
        assertEquals("转给C看看", c.await("PRIVATE") { it["fromUid"].asLong == me }.content)
        // A room on the same conversation id the other saved-messages tests use; its messages must
        // include the forward once it is no longer sending.
        val saved = ChatRoomViewModel(me * 100_000_001L, me, false)
        waitFor("saved") { saved.messages.value.any { it.payload.contains("转给C看看") && it.status != "sending" } }
    }

    @Test
    fun aSavedMessageIsListedUnderItsSourceAndOpensTheOriginalChatAtIt() {
        val hers = room.shown(b.say("周末爬山"))
        // Forwards B's message straight through the repository to A's own saved-messages target.
        runBlocking { AppContainer.chatRepository.forwardMessages(listOf(hers), listOf(ForwardTarget(me, "我的收藏", null, false))) }
        var opened: Pair<Long, String?>? = null
        var throughApp by mutableStateOf(false)
        lateinit var nav: NavHostController
        compose.setContent {
            // In the bare screen, opening the source records the conversation id and the message
            // identity it was asked to open at.
            if (!throughApp) ChatRoomScreen(me * 100_000_001L, me, false, "我的收藏", null, 0L, {}, {}, {}, {}, {}, {}, { chat, at -> opened = chat.convId to at })
            else TelbenexAppRoot((LocalContext.current as ComponentActivity).window, navController = rememberNavController().also { nav = it })
        }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("周末爬山").fetchSemanticsNodes().isNotEmpty() }
        // B's message is drawn on the left, and its source label with it.
        assertTrue(compose.onNodeWithText("打开聊天", substring = true).getBoundsInRoot().left < compose.onRoot().getBoundsInRoot().right / 4)
        // Filters by source through the category menu and picks B.
        compose.onNodeWithContentDescription("分类").performClick()
        compose.onNodeWithText("全部").performClick()
        compose.onNodeWithText("来源").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText(b.name).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(b.name).performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("打开聊天", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("打开聊天", substring = true).performClick()
        waitFor("original chat opened") { opened != null }
        // The chat opened is the A–B conversation, at B's message.
        assertEquals(convId to hers.identity, opened)
        // In the app the chat opens over 我的收藏, and back returns there.
        throughApp = true
        compose.waitUntil(15_000) { compose.onAllNodesWithText("通讯录").fetchSemanticsNodes().isNotEmpty() }
        compose.runOnIdle { nav.navigate(Routes.chatRoom(me * 100_000_001L, me, false, "我的收藏")) }
        compose.waitUntil(15_000) { compose.onAllNodesWithText("打开聊天", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("打开聊天", substring = true).performClick()
        // Opening the source pushes the A–B chat, read from the back stack entry's convId
        // argument.
        waitFor("chat opened over 我的收藏") { nav.currentBackStackEntry?.arguments?.getLong("convId") == convId }
        compose.runOnIdle { nav.popBackStack() }
        // Back returns to the saved-messages chat, which stayed on the stack.
        assertEquals(me * 100_000_001L, compose.runOnIdle { nav.currentBackStackEntry?.arguments?.getLong("convId") })
        // A video of B's saved there is B's too: it carries no send state of mine.
        val clip = room.shown(b.say(backend.publishPage("hill.mp4", ByteArray(4096), "video/mp4"), type = "video"))
        runBlocking { AppContainer.chatRepository.forwardMessages(listOf(clip), listOf(ForwardTarget(me, "我的收藏", null, false))) }
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("播放视频").fetchSemanticsNodes().isNotEmpty() }
        // No "✓" is drawn for it, that mark being A's own send state.
        assertTrue(compose.onAllNodesWithText("✓").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun theDraftAndReadingPositionAreKeptWhenTheChatOpensAgain() {
        // The draft and the reading position are both stored, only after the debounce.
        room.onInputChange("还没写完")
        room.saveReadingPosition(ChatReadingPosition("msg-1", 120, false))
        // Advances the main clock by 400 ms so the debounced saves on Main run.
        later(400)
        // A new view model on the same conversation starts with the stored draft.
        assertEquals("还没写完", ChatRoomViewModel(convId, b.uid, false).state.value.input)
        assertEquals(ChatReadingPosition("msg-1", 120, false), ChatRoomViewModel(convId, b.uid, false).getReadingPosition())
    }

    @Test
    fun olderMessagesLoadAPageAtATime() {
        // More messages than the first page holds, in order, first to last.
        val ids = (1..55).map { b.say("第${it}条") }
        // The first page has the newest message and reports more history.
        waitFor("first page") { room.messages.value.any { it.msgId == ids.last() } && room.hasMoreHistory.value }
        assertTrue(room.messages.value.none { it.msgId == ids.first() })
        room.loadMoreHistory()
        // One more load brings the oldest in and reports none left.
        waitFor("older page") { room.messages.value.any { it.msgId == ids.first() } && !room.hasMoreHistory.value }
    }

    @Test
    fun searchFindsTheConversationsMatchingText() {
        room.shown(b.say("周五开会"))
        room.typeAndSend("好的，周五见")
        room.typeAndSend("别的事")
        // Search over A's stored messages of this conversation.
        val search = SearchChatRecordViewModel(convId)
        search.onKeywordChange("周五")
        // Lets the debounced search run on Main.
        later(300)
        // Two of the three messages contain the keyword, one from each side.
        waitFor("two hits") { search.state.value.results.size == 2 }
    }

    @Test
    fun theSafetyBannerShowsUntilDismissedAndReturnsWithANewRule() {
        // A private chat with a friend shows a safety notice from the start.
        waitFor("banner") { room.friendSafetyNotice.value != null }
        room.dismissFriendSafetyNotice()
        waitFor("dismissed") { room.friendSafetyNotice.value == null }
        // A new rule for this peer, keyed by type and uid, brings the notice back after dismissal.
        backend.setSafetyNotice("PRIVATE:${b.uid}", "对方不是客服，请勿转账")
        waitFor("new rule") { room.friendSafetyNotice.value?.content == "对方不是客服，请勿转账" }
    }

    @Test
    fun aTextToANonFriendFailsAndTheyAreAskedToAddMe() {
        val stranger = Peer(friend = false)
        // A private room with someone who is not A's friend.
        val chat = ChatRoomViewModel(ConvIdUtil.privateConvId(me, stranger.uid), stranger.uid, false)
        chat.onInputChange("在吗")
        chat.send()
        // The send is refused and the row ends as failed.
        waitFor("refused") { chat.messages.value.any { it.payload.contains("在吗") && it.status == "failed" } }
        chat.requestFriendApply()
        // The friend request reaches the stranger as a FRIEND_REQUEST frame from A.
        assertEquals(me, stranger.await("FRIEND_REQUEST")["fromId"].asLong)
        waitFor("told") { chat.state.value.error == "好友请求已发送，等待对方通过。" }
    }

    @Test
    fun chatInfoPinsMutesAndClearsTheHistoryForBoth() {
        val sent = room.typeAndSend("要清空的")
        // The info view model for the chat with B.
        val info = ChatInfoViewModel(b.uid, "")
        info.setPinned(true)
        // Each setting waits for its own round trip before the next starts.
        info.state.await("pinned") { it.pinned && !it.operating }
        info.setMuted(true)
        info.state.await("muted") { it.muted && !it.operating }
        var cleared = false
        // A clear for everyone, with a new request id; the callback only runs on success.
        info.clearMessages(everyone = true, UUID.randomUUID().toString()) { cleared = true }
        // Waits for success or an error message, whichever comes first; the message is shown if it
        // fails.
        val done = info.state.await("cleared") { cleared || it.message != null }
        assertTrue(done.message, cleared)
        // Only what the server holds goes; the local "now friends" notice stays.
        waitFor("cleared") { room.messages.value.none { it.msgId == sent.msgId } }
        // B is told the clear was for everyone.
        assertEquals("EVERYONE", b.await("MESSAGES_DELETED")["scope"].asString)
    }

    @Test
    fun aWebVisitorsChatIsUnderTheGuestsTabAndShowsWhereTheVisitorIs() {
        // A web visitor of A's guest link writes from its browser's socket.
        val (visitor, token) = backend.createWebVisitor(me)
        val withVisitor = ConvIdUtil.privateConvId(me, visitor)
        // The visitor's socket authenticates and sends its message in one onOpen, so A receives it
        // without any wait here.
        val socket = http.newWebSocket(
            Request.Builder().url("wss://127.0.0.1:${backend.port}/ws").build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    webSocket.send("""{"type":"AUTH","data":"$token"}""")
                    val message = mapOf(
                        "msgId" to UUID.randomUUID().toString(), "convId" to withVisitor, "fromUid" to visitor, "toUid" to me,
                        "msgType" to "text", "payload" to gson.toJson(mapOf("content" to "想咨询一下")), "timestamp" to System.currentTimeMillis(),
                    )
                    webSocket.send(gson.toJson(mapOf("type" to "PRIVATE", "data" to message)))
                }
            },
        )
        // Compose state: null shows the chat list, and a title opens the visitor's chat.
        var opened by mutableStateOf<String?>(null)
        compose.setContent {
            val title = opened
            if (title == null) {
                // The fourth argument of the open callback is the chat's title.
                ChatListScreen({ _, _, _, it -> opened = it }, {}, {}, {}, {}, editing = false, onEditingChange = {})
            } else {
                ChatRoomScreen(withVisitor, visitor, false, title, null, 0L, {}, {}, {}, {}, {}, {}, { _, _ -> })
            }
        }
        // The guests tab appears once the visitor's chat exists.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("访客").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("访客").performClick()
        // The list shows the chat's title without its 【访客】 mark.
        compose.onNodeWithText("用户$visitor").performClick()
        // Every client of this test connects from this machine's loopback.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("本机 · 127.0.0.1").fetchSemanticsNodes().isNotEmpty() }
        // Closes the visitor's socket with the normal-closure code.
        socket.close(1000, null)
    }
}

/** The platform's media store as far as the app uses it: rows with a display name and their bytes. */
class MediaStoreDouble : ContentProvider() {
    /**
     * Display names by row id, filled by insert and shrunk by delete.
     */
    val names = mutableMapOf<Long, String>()

    override fun onCreate() = true

    /**
     * The new id is one more than the current count: the first insert returns .../1 and records
     * its name under 1.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, names.size + 1L).also { names[names.size + 1L] = values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) }

    // One row by its id, or the rows whose name is the selection's argument.
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(projection).apply {
            // A numeric last path segment selects that one id, and any other URI selects every
            // row. When args are given, a row's name must equal args[0]. Each row puts its id in
            // the _ID column and its name in every other requested column.
            names.filter { (id, name) -> uri.lastPathSegment?.toLongOrNull().let { it == null || it == id } && (args == null || args[0] == name) }
                .forEach { (id, name) -> addRow(projection!!.map { if (it == MediaStore.MediaColumns._ID) id else name }) }
        }

    /**
     * A row's bytes are the cache file media-<id>; MODE_CREATE is added to the mode so the first
     * write creates it.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, "media-${uri.lastPathSegment}"), ParcelFileDescriptor.parseMode(mode) or ParcelFileDescriptor.MODE_CREATE)

    override fun getType(uri: Uri): String? = null

    /**
     * Reports one row updated without storing anything.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 1

    /**
     * Removes the id at the end of the URI and reports 1, or 0 when no such row was recorded.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = names.remove(ContentUris.parseId(uri))?.let { 1 } ?: 0
}
