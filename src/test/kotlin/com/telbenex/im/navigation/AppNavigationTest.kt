/*
 * Runs MainActivity under Robolectric and walks through app start, sign-in, opening a chat from a
 * notification and every navigation route. Accounts come from ScreenJobs.account and sessions from
 * AppContainer, so all tests share one AppContainer and the backend started in the companion. Two
 * tests replace the activity's content with TelbenexAppRoot and capture its NavHostController,
 * then drive navigation directly and wait for each screen's text. The sign-in and notification
 * tests first call passLaunch to get past the cover and the explainer dialog.
 */
package com.telbenex.im.navigation

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.telbenex.im.MainActivity
import com.telbenex.im.core.conversation.ConvIdUtil
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.notification.NotificationChatTarget
import com.telbenex.im.core.notification.TelbenexNotificationHelper
import com.telbenex.im.core.notification.notificationChatTargetOrNull
import com.telbenex.im.feature.ScreenJobs
import com.telbenex.im.feature.ScreenJobs.account
import com.telbenex.im.ui.theme.TuchatandroidTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app as MainActivity starts it: the launch cover, login, notification targets and every route. */
@RunWith(RobolectricTestRunner::class)
class AppNavigationTest {
    companion object {
        // Before the application exists: its AppContainer builds the first OkHttpClient.
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            ScreenJobs.backend
        }
    }

    /**
     * The rule launches MainActivity before each test, so the launch cover is up when a test body
     * begins.
     */
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    /**
     * This polls for up to 15 seconds until at least one node shows the text; on timeout waitUntil
     * throws.
     */
    private fun waitForText(text: String) =
        app.waitUntil(15_000) { app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Lets the launch cover go and answers the one-time notification explainer. */
    private fun passLaunch() {
        // Moving the compose test clock on by 1.5 seconds takes the app past the cover's display
        // time without real waiting.
        app.mainClock.advanceTimeBy(1_500)
        // If the explainer is not showing, onNodeWithText fails here.
        app.onNodeWithText("以后再说").performClick()
    }

    @Test
    fun launchCoverGivesWayToLoginAndLoginReachesTheChatList() {
        val (uid, _) = account("navlogin")
        // The cover and the login screen under it both show the brand while the cover is up.
        assertEquals(2, app.onAllNodesWithText("兔工通").fetchSemanticsNodes().size)
        passLaunch()
        // The count falls from two to one, which shows that the cover has left the composition.
        assertEquals(1, app.onAllNodesWithText("兔工通").fetchSemanticsNodes().size)
        // The text fields are taken in screen order, username first and then password; secret1 is
        // the password the other tests also log in with for accounts made by account().
        app.onAllNodes(hasSetTextAction())[0].performTextInput("navlogin")
        app.onAllNodes(hasSetTextAction())[1].performTextInput("secret1")
        app.onNode(isToggleable()).performClick()
        app.onNodeWithText("登录").performClick()
        waitForText("通讯录")
        // The uid from account must equal the session uid, which shows that the login bound the
        // session to that account.
        assertEquals(uid, AppContainer.sessionManager.uid)
        // After login, the 消息 tab is the selected bottom item.
        app.onNode(hasText("消息") and isSelected()).assertExists()
    }

    @Test
    fun aChatNotificationOpensThatChat() {
        val (peer, _) = account("navpeer")
        account("navme")
        // This signs in through the repository directly and skips the login screen.
        assertTrue(runBlocking { AppContainer.authRepository.login("navme", "secret1") }.isSuccess)
        passLaunch()
        val me = AppContainer.sessionManager.uid
        val context = app.activity
        TelbenexNotificationHelper.notifyMessage(
            context, "navpeer", "你好",
            NotificationChatTarget(ConvIdUtil.privateConvId(me, peer), peer, false, "navpeer"),
        )
        // The Robolectric shadows read the Intent saved in the posted notification's
        // PendingIntent; single() fails if zero notifications are posted or more than one.
        val tapped = shadowOf(shadowOf(context.getSystemService(android.app.NotificationManager::class.java))
            .allNotifications.single().contentIntent).savedIntent
        // The root as MainActivity hands it the tapped intent's target, signed in.
        lateinit var nav: NavHostController
        app.runOnUiThread {
            // setContent replaces MainActivity's content, so the target read from the tapped
            // intent decides what opens first.
            app.activity.setContent {
                TuchatandroidTheme {
                    TelbenexAppRoot(app.activity.window, navController = rememberNavController().also { nav = it }, notificationChatTarget = tapped.notificationChatTargetOrNull())
                }
            }
        }
        // The chat room on top marks its conversation visible; a stranger's chat is titled 聊天.
        app.waitUntil(15_000) { TelbenexNotificationHelper.isConversationVisible(ConvIdUtil.privateConvId(me, peer)) }
        app.onNodeWithText("发送消息").assertExists()
        // Popping the chat must return to the root screen that shows 通讯录.
        app.runOnUiThread { nav.popBackStack() }
        waitForText("通讯录")
    }

    @Test
    fun everyRouteOpensItsScreen() {
        // Using the own uid for friendDetail makes that screen show this account's name,
        // navroutes.
        val (me, _) = account("navroutes")
        assertTrue(runBlocking { AppContainer.authRepository.login("navroutes", "secret1") }.isSuccess)
        lateinit var nav: NavHostController
        app.runOnUiThread {
            app.activity.setContent {
                TuchatandroidTheme { TelbenexAppRoot(app.activity.window, navController = rememberNavController().also { nav = it }) }
            }
        }
        waitForText("通讯录")
        // The group routes expect group 7's titles to show, and its member list is expected to
        // show zero members.
        val group = ConvIdUtil.groupConvId(7)
        // Each route with the text only its screen shows.
        val routes = listOf(
            "login" to "没有账号？立即注册",
            "legalDocument/user_agreement" to "用户协议",
            "forgetPassword" to "找回密码",
            "register" to "注册新用户",
            "chatFolders" to "聊天文件夹",
            "savedBrowser" to "我的收藏",
            "recentCalls" to "最近通话",
            "globalSearch" to "搜索用户",
            "changePassword" to "修改登录密码",
            "addFriend" to "添加朋友",
            Routes.friendSearch("138") to "138",
            "newFriend" to "新的朋友",
            Routes.friendDetail(me) to "navroutes",
            Routes.friendEditRemark(me) to "设置备注",
            "profileDetail" to "个人资料",
            "changeAvatar" to "头像",
            "editNickname" to "修改昵称",
            "privacySettings" to "隐私设置",
            "blackList" to "黑名单",
            "deleteAccount" to "注销账号",
            "notificationSettings" to "消息通知",
            "generalSettings" to "通用设置",
            "chatAppearance" to "聊天外观",
            "about" to "关于",
            "scanQr" to "扫一扫",
            "myQrCode" to "我的二维码",
            Routes.pcLoginConfirm("qr1") to "电脑登录确认",
            "moments" to "朋友圈",
            "myMoments" to "我的动态",
            Routes.userMoments(me, "TA的动态") to "TA的动态",
            "momentPublish" to "发表朋友圈",
            "momentNotify" to "朋友圈消息",
            "momentComment/1/2" to "评论详情",
            Routes.systemNotify() to "系统通知",
            "groupList" to "群聊",
            "groupCreate" to "新建群聊",
            Routes.groupDetail(7, "七人组") to "七人组",
            Routes.groupEditName(7) to "修改群聊名称",
            Routes.groupEditNotice(7) to "群公告",
            Routes.groupChangeAvatar(7) to "群头像",
            Routes.groupMemberList(7) to "群成员（0）",
            Routes.groupManage(7) to "群管理",
            Routes.groupRemoveMembers(7) to "移除成员",
            Routes.groupTransferOwner(7) to "转让群主",
            Routes.groupInvite(7) to "邀请成员",
            Routes.groupMemberManage(7, "admins") to "管理员设置",
            Routes.chatRoom(group, 7, true, "七人组聊天") to "发送消息",
            Routes.chatInfo(me, "聊天对象") to "聊天信息",
            Routes.searchChat(group, 7, true, "七人组") to "查找聊天记录",
            Routes.forwardMessages(listOf("m1")) to "转发给",
            "root" to "通讯录",
        )
        // Routes are visited in list order on one back stack. A missing text is rethrown as an
        // AssertionError that names the route, with the timeout error as its cause.
        for ((route, text) in routes) {
            app.runOnUiThread { nav.navigate(route) }
            runCatching { waitForText(text) }.onFailure { throw AssertionError("$route shows no \"$text\"", it) }
        }
        // 51 composables in the graph, each reached above.
        assertEquals(routes.size, nav.graph.count())
    }
}
