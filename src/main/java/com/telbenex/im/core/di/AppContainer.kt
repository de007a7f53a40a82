/*
 * Acts as the process-wide holder of the app's managers and repositories, and runs the background
 * work that ties them to the signed-in session. init must run first: it fills every lateinit field
 * in dependency order, wires the callbacks between objects, and launches long-lived collectors on
 * one shared IO scope. The refresh entry points capture the current uid and token and hand the
 * work to a SessionRefreshCoordinator, one per kind of refresh. Their bodies throw
 * CancellationException once the session no longer matches the one they started for. Login and
 * logout changes drive the socket connection, the initial data load and the teardown. Image
 * uploads are chained per account and conversation.
 */
package com.telbenex.im.core.di

import android.content.Context

import com.telbenex.im.core.config.ClientEndpointManager
import com.telbenex.im.core.device.DeviceInfoProvider
import com.telbenex.im.core.log.AppFileLogger
import com.telbenex.im.core.network.ApiClientFactory
import com.telbenex.im.core.rtc.CallManager
import com.telbenex.im.core.rtc.CallNotifications
import com.telbenex.im.core.rtc.CallPhase
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.core.sound.AppSoundPlayer
import com.telbenex.im.core.ws.NetworkReconnectMonitor
import com.telbenex.im.core.ws.TelbenexWsClient
import com.telbenex.im.core.ws.WsEventRouter
import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.data.repository.AccountRiskRepository
import com.telbenex.im.data.repository.AuthRepository
import com.telbenex.im.data.repository.ChatAppearanceRepository
import com.telbenex.im.data.repository.ChatFeaturesRepository
import com.telbenex.im.data.repository.ChatRepository
import com.telbenex.im.data.repository.ComplaintRepository
import com.telbenex.im.data.repository.ContactRepository
import com.telbenex.im.data.repository.FriendSafetyNoticeRepository
import com.telbenex.im.data.repository.GeneralSettingsRepository
import com.telbenex.im.data.repository.GroupRepository
import com.telbenex.im.data.repository.GuestRepository
import com.telbenex.im.data.repository.LinkPreviewRepository
import com.telbenex.im.data.repository.MessageMutationRepository
import com.telbenex.im.data.repository.MomentsRepository
import com.telbenex.im.data.repository.NotificationSettingsRepository
import com.telbenex.im.data.repository.ProfileRepository
import com.telbenex.im.data.repository.RecentCallsRepository
import com.telbenex.im.data.repository.SafetyNoticeRefreshCoordinator
import com.telbenex.im.data.repository.ScanRepository
import com.telbenex.im.data.repository.SessionRefreshCoordinator
import com.telbenex.im.data.repository.SharedRefreshBatch
import com.telbenex.im.data.repository.UpdateRepository
import com.telbenex.im.data.repository.UploadRepository
import com.telbenex.im.feature.chat.ChatLocalStateStore
import com.telbenex.im.ui.feedback.AppMessages

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress("UnusedPrivateProperty")
object AppContainer {
    /**
     * SupervisorJob keeps one failing child, such as a watcher or a refresh, from cancelling its
     * siblings or the scope. Every launch in this object, and each coordinator built from it,
     * shares this scope.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the latest upload job for each (accountId, convId) pair. It is only read or written
     * while synchronized on the map itself.
     */
    private val imageUploadJobs = mutableMapOf<Pair<Long, Long>, Job>()
    /**
     * There is one coordinator per kind of refresh, so a chat sync in flight does not block or
     * merge with an account, profile or group refresh.
     */
    private val chatSyncRefresh = SessionRefreshCoordinator(scope)
    private val accountStateRefresh = SessionRefreshCoordinator(scope)
    private val profileRefresh = SessionRefreshCoordinator(scope)
    private val groupListRefresh = SessionRefreshCoordinator(scope)

    /**
     * Holds the Job returned by the latest chatSyncRefresh.request call. It is reassigned on each
     * syncChatFeatures call that passes the login check.
     */
    internal var chatSyncJob: Job? = null

    /**
     * Holds the Job from the latest accountStateRefresh.request call.
     */
    internal var accountStateRefreshJob: Job? = null

    /**
     * Holds the Job from the latest profileRefresh.request call, which is set in
     * refreshProfileAndGroups.
     */
    internal var profileRefreshJob: Job? = null

    /**
     * Holds the Job from the latest groupListRefresh.request call, which is set alongside
     * profileRefreshJob.
     */
    internal var groupListRefreshJob: Job? = null

    internal val pendingReadSync = SharedRefreshBatch<String>(scope)

    /** Cleared on logout together with the database it names. */
    private var activeDatabaseOwner: Long? = null

    /**
     * Always the application context, never an Activity, so holding it in this object does not pin
     * a screen. Like the other lateinit fields, reading it before init throws.
     */
    internal lateinit var appContext: Context
        private set
    private lateinit var apiClientFactory: ApiClientFactory
    private lateinit var wsEventRouter: WsEventRouter
    private lateinit var deviceInfoProvider: DeviceInfoProvider
    private lateinit var safetyNoticeRefresh: SafetyNoticeRefreshCoordinator

    lateinit var sessionManager: SessionManager
        private set
    lateinit var endpointManager: ClientEndpointManager
        private set
    lateinit var wsClient: TelbenexWsClient
        private set
    lateinit var authRepository: AuthRepository
        private set
    lateinit var accountRisk: AccountRiskRepository
        private set
    lateinit var chatRepository: ChatRepository
        private set
    lateinit var chatLocalState: ChatLocalStateStore
        private set
    lateinit var messageMutations: MessageMutationRepository
        private set
    lateinit var chatFeatures: ChatFeaturesRepository
        private set
    lateinit var recentCalls: RecentCallsRepository
        private set
    lateinit var friendSafetyNotices: FriendSafetyNoticeRepository
        private set
    lateinit var chatAppearanceRepository: ChatAppearanceRepository
        private set
    lateinit var contactRepository: ContactRepository
        private set
    lateinit var groupRepository: GroupRepository
        private set
    lateinit var guestRepository: GuestRepository
        private set
    lateinit var profileRepository: ProfileRepository
        private set
    lateinit var uploadRepository: UploadRepository
        private set
    lateinit var complaintRepository: ComplaintRepository
        private set
    lateinit var updateRepository: UpdateRepository
        private set
    lateinit var notificationSettingsRepository: NotificationSettingsRepository
        private set
    lateinit var soundPlayer: AppSoundPlayer
        private set
    lateinit var generalSettingsRepository: GeneralSettingsRepository
        private set
    lateinit var momentsRepository: MomentsRepository
        private set
    lateinit var linkPreviews: LinkPreviewRepository
        private set
    lateinit var scanRepository: ScanRepository
        private set

    lateinit var callManager: CallManager
        private set

    /**
     * The order of construction matters: sessionManager and endpointManager come before
     * apiClientFactory, and the socket client reuses the factory's okHttpClient. Every repository
     * is built before WsEventRouter and the watchers that use them. Each call creates new
     * instances and launches new collectors.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        chatLocalState = ChatLocalStateStore(appContext)
        sessionManager = SessionManager(appContext)
        endpointManager = ClientEndpointManager()
        deviceInfoProvider = DeviceInfoProvider(appContext)
        // Used as onSessionExpired, so the reason text from the API layer is shown to the user as
        // an app message.
        val onApiError: (String) -> Unit = { reason -> AppMessages.show(appContext, reason) }
        apiClientFactory =
            ApiClientFactory(
                sessionManager = sessionManager,
                endpoints = endpointManager,
                onSessionExpired = onApiError,
            )
        wsClient =
            TelbenexWsClient(
                okHttpClient = apiClientFactory.okHttpClient,
                sessionManager = sessionManager,
                endpoints = endpointManager,
            )
        authRepository =
            AuthRepository(
                apiClientFactory.api,
                sessionManager,
                wsClient,
                deviceInfoProvider,
                ::loadConversations,
                {},
            )
        // The owner lambda is evaluated on each use. It gives the current uid while logged in and
        // 0L otherwise, so work started after logout is tagged with 0L rather than the previous
        // uid.
        accountRisk =
            AccountRiskRepository(
                api = apiClientFactory.api,
                scope = scope,
                currentOwner = {
                    if (sessionManager.loggedIn.value) {
                        sessionManager.uid
                    } else {
                        0L
                    }
                },
            )
        // Each ::database call reads database() again, so no repository captures one instance.
        chatRepository =
            ChatRepository(
                ::database,
                sessionManager,
                wsClient,
                accountRisk::requireWritable,
            )
        // accountRisk::requireWritable is handed over as a gate, as it is for ChatRepository, so
        // both repositories consult the same account-risk state.
        messageMutations =
            MessageMutationRepository(
                apiClientFactory.chatFeatures,
                ::database,
                sessionManager,
                accountRisk::requireWritable,
            )
        chatFeatures =
            ChatFeaturesRepository(
                apiClientFactory.chatFeatures,
                ::database,
                sessionManager,
                chatRepository,
            )
        recentCalls = RecentCallsRepository(::database, sessionManager)
        // Uses the same logged-in-or-0L owner rule as accountRisk.
        friendSafetyNotices =
            FriendSafetyNoticeRepository(
                context = appContext,
                api = apiClientFactory.api,
                currentOwner = { if (sessionManager.loggedIn.value) sessionManager.uid else 0L },
            )
        // The refresh action comes from friendSafetyNoticeRefresh and is built over the repository
        // created just above. The coordinator is given only an owner id when refreshSafetyNotices
        // requests it.
        safetyNoticeRefresh =
            SafetyNoticeRefreshCoordinator(
                scope = scope,
                currentOwner = { if (sessionManager.loggedIn.value) sessionManager.uid else 0L },
                refresh = friendSafetyNoticeRefresh(friendSafetyNotices),
            )
        chatAppearanceRepository = ChatAppearanceRepository(appContext)
        contactRepository =
            ContactRepository(
                apiClientFactory.api,
                ::database,
                sessionManager,
                friendSafetyNotices,
            )
        groupRepository =
            GroupRepository(
                apiClientFactory.api,
                ::database,
                sessionManager,
                friendSafetyNotices,
            )
        guestRepository = GuestRepository(apiClientFactory.api)
        profileRepository = ProfileRepository(apiClientFactory.api, sessionManager)
        uploadRepository = UploadRepository(appContext, apiClientFactory.api)
        complaintRepository =
            ComplaintRepository(
                apiClientFactory.api,
                evidenceUploader = ::uploadComplaintMedia,
            )
        updateRepository =
            UpdateRepository(appContext, apiClientFactory.api, apiClientFactory.okHttpClient)
        notificationSettingsRepository = NotificationSettingsRepository(appContext)
        soundPlayer = AppSoundPlayer(appContext)
        generalSettingsRepository =
            GeneralSettingsRepository(
                appContext,
                apiClientFactory.api,
                ::database,
                chatRepository,
            )
        momentsRepository = MomentsRepository(apiClientFactory.api)
        linkPreviews = LinkPreviewRepository(apiClientFactory.api, sessionManager)
        scanRepository = ScanRepository(apiClientFactory.api, sessionManager)
        // CallManager is built before wsEventRouter because the router takes it as a dependency.
        // It shares the container scope.
        callManager =
            CallManager(
                context = appContext,
                api = apiClientFactory.api,
                wsClient = wsClient,
                sessionManager = sessionManager,
                soundPlayer = soundPlayer,
                chatRepository = chatRepository,
                scope = scope,
            )
        // The router starts right away through also. By this point every repository it receives
        // has been assigned.
        wsEventRouter =
            WsEventRouter(
                scope = scope,
                appContext = appContext,
                wsClient = wsClient,
                sessionManager = sessionManager,
                authRepository = authRepository,
                chatRepository = chatRepository,
                contactRepository = contactRepository,
                groupRepository = groupRepository,
                notificationSettingsRepository = notificationSettingsRepository,
                soundPlayer = soundPlayer,
                callManager = callManager,
                onSafetyNoticesChanged = refreshSafetyNoticesAction,
            ).also { it.start() }
        // The watchers below run for the life of the process: the ringing-call notification, the
        // session set-up on login and teardown on logout, a refresh on each socket connect, and the
        // burn-after-read cleanup of the logged-in account.
        scope.launch { watchCallState() }
        scope.launch { watchLoggedIn() }
        scope.launch { watchConnection() }
        scope.launch { sessionManager.loggedIn.collect(LogoutCollector) }
        scope.launch { runBurnMessageCleanup() }
        // runCatching keeps a failed session check or theme load from escaping as an uncaught
        // exception in the supervisor scope.
        scope.launch { runCatching { sessionManager.ensureFreshSession() } }
        scope.launch { runCatching { generalSettingsRepository.applyThemeModeFromLocal() } }
        // The monitor is given the same wsClient that watchLoggedIn and endpoint changes connect.
        NetworkReconnectMonitor(context = appContext, client = wsClient).start()
        scope.launch {
            // Safety notices refresh only when the pair becomes (true, true). For example, going
            // from (true, false) to (true, true) triggers a refresh. Going to (false, true), or
            // staying at (true, true), does not, because distinctUntilChanged drops repeated
            // pairs.
            combine(
                sessionManager.loggedIn,
                sessionManager.realNameVerified,
            ) { loggedIn, verified ->
                loggedIn to verified
            }.distinctUntilChanged()
                .collect { (loggedIn, verified) ->
                    if (loggedIn && verified) {
                        refreshSafetyNotices()
                    }
                }
        }
        // The callback is assigned before start() so an endpoint change reported during start
        // already reaches it. It reconnects only while logged in.
        endpointManager.onChanged = { if (sessionManager.loggedIn.value) wsClient.connect() }
        endpointManager.start()
        // A session restored from storage connects at once and runs the startup database check in
        // the background.
        if (sessionManager.loggedIn.value) {
            wsClient.connect()
            scope.launch { prefetchAndRegisterPush() }
        }
    }

    /**
     * The database is looked up by the current sessionManager.uid on every call. Repositories
     * holding ::database therefore follow an account switch without being rebuilt.
     */
    fun database(): TelbenexDatabase = TelbenexDatabase.open(appContext, sessionManager.uid)

    fun syncPendingReads() {
        if (!sessionManager.loggedIn.value) return
        // The uid and token are captured here; flushPendingReadsFor aborts once the session has
        // changed, so one account's read marks are never sent under another. The marks are the
        // rows markKnownConversationsRead queued (LocalReadOutbox).
        val uid = sessionManager.uid
        val token = sessionManager.token.orEmpty()
        scope.launch { syncPendingReadsFor(uid, token) }
    }

    /** Refreshes conversation-level chat features. */
    fun syncChatFeatures(
        force: Boolean = false,
        queueIfRunning: Boolean = true,
    ) {
        if (!sessionManager.loggedIn.value) return
        syncPendingReads()
        val uid = sessionManager.uid
        val token = sessionManager.token
        // The session key joins uid and token. For example, uid 42 with token t1 gives "42:t1",
        // and a null token gives "42:null", so a new token after re-login counts as a new session.
        chatSyncJob =
            chatSyncRefresh.request(
                session = "$uid:$token",
                force = force,
                queueIfRunning = queueIfRunning,
                failed = { error ->
                    AppFileLogger.w("ChatSync", "同步失败，将在下次进入前台重试", error)
                },
            ) {
                // This is a CancellationException, so the coroutine that throws it ends as
                // cancelled instead of reporting a crash.
                fun checkOwner(
                    ownerUid: Long,
                    ownerToken: String?,
                ) {
                    if (
                        ownerUid != sessionManager.uid ||
                        ownerToken != sessionManager.token ||
                        !sessionManager.loggedIn.value
                    ) {
                        throw CancellationException("Session changed")
                    }
                }
                // Message edits and deletions, folders and saved messages, then the friend list.
                // Read states went out through syncPendingReads above; pins are fetched per chat
                // when shown, and drafts, themes and burn timers are kept on this device only.
                withContext(Dispatchers.IO) {
                    // Both steps run first and the owner check runs last. Work that finishes after
                    // a logout or account switch therefore ends as cancelled instead of completing
                    // normally. An exception from either step ends the block before the check
                    // runs.
                    syncChatFeaturesFor(uid, token.orEmpty(), force)
                    refreshFriendsForSession(uid, token.orEmpty())
                    checkOwner(uid, token)
                }
            }
    }

    fun refreshAccountStates(
        force: Boolean = false,
        queueIfRunning: Boolean = true,
    ) {
        if (!sessionManager.loggedIn.value) return
        val uid = sessionManager.uid
        val token = sessionManager.token
        accountStateRefreshJob =
            accountStateRefresh.request(
                session = "$uid:$token",
                force = force,
                queueIfRunning = queueIfRunning,
                failed = {
                    AppFileLogger.w("AccountState", "account status refresh failed", it)
                },
            ) {
                fun checkOwner(
                    ownerUid: Long,
                    ownerToken: String?,
                ) {
                    if (
                        ownerUid != sessionManager.uid ||
                        ownerToken != sessionManager.token ||
                        !sessionManager.loggedIn.value
                    ) {
                        throw CancellationException("Session changed")
                    }
                }
                // Refreshes risk for the captured uid, then asks for a further refresh through the
                // coordinator path inside AccountRiskRepository.
                accountRisk.refresh(uid)
                accountRisk.requestRefresh()
                // return@request leaves only the lambda. A logout during the refresh ends the
                // block quietly, while a switch to another live session reaches checkOwner and
                // throws.
                if (!sessionManager.loggedIn.value) return@request
                if (!sessionManager.hasCurrentSession()) return@request
                checkOwner(uid, token)
            }
    }

    /** Refreshes account risk and, while logged in, the friend safety notices. */
    internal fun refreshSafetyNotices() {
        // Risk is refreshed even when logged out. Only the safety-notice request depends on being
        // logged in.
        accountRisk.requestRefresh()
        if (!sessionManager.loggedIn.value) return
        safetyNoticeRefresh.request(sessionManager.uid)
    }

    /**
     * Every part is forced. By default queueIfRunning is false, so this call passes false to each
     * request unless the caller says otherwise. watchConnection passes true on a reconnect of the
     * same session.
     */
    internal fun refreshAccountDataInBackground(queueIfRunning: Boolean = false) {
        syncChatFeatures(force = true, queueIfRunning = queueIfRunning)
        refreshAccountStates(force = true, queueIfRunning = queueIfRunning)
        refreshProfileAndGroups(force = true, queueIfRunning = queueIfRunning)
    }

    /**
     * Profile and groups are two separate requests on separate coordinators, so a failed profile
     * fetch does not stop the group refresh, and the reverse holds too. Both use the same session
     * key.
     */
    private fun refreshProfileAndGroups(
        force: Boolean = false,
        queueIfRunning: Boolean = true,
    ) {
        fun checkOwner(
            uid: Long,
            token: String?,
        ) {
            if (
                uid != sessionManager.uid ||
                token != sessionManager.token ||
                !sessionManager.loggedIn.value
            ) {
                throw CancellationException("Session changed")
            }
        }

        if (!sessionManager.loggedIn.value) return
        val uid = sessionManager.uid
        val token = sessionManager.token
        profileRefreshJob =
            profileRefresh.request(
                session = "$uid:$token",
                force = force,
                queueIfRunning = queueIfRunning,
                failed = {
                    AppFileLogger.w("Login", "profile refresh failed", it)
                },
            ) {
                // The own profile (nickname, avatar) from user/info.
                refreshProfileForSession(uid, token.orEmpty())
                // Runs after the fetch, so a profile fetched under a session that has since
                // changed ends the request as cancelled.
                checkOwner(uid, token)
            }
        groupListRefreshJob =
            groupListRefresh.request(
                session = "$uid:$token",
                force = force,
                queueIfRunning = queueIfRunning,
                failed = {
                    AppFileLogger.w("Login", "group refresh failed", it)
                },
            ) {
                // The groups are fetched for the captured uid and token, not for whatever session
                // is current when the call runs.
                refreshGroupsForOwner(uid, token.orEmpty())
                checkOwner(uid, token)
            }
    }

    /**
     * There is no push SDK in the app, so nothing registers for push; a session that is already
     * logged in at startup checks its database and fetches its profile, groups and account state
     * here.
     */
    private suspend fun prefetchAndRegisterPush() = validateDatabaseOnStartup()

    /**
     * The notification is redrawn only when the (callId, phase) pair changes. Two states with the
     * same call and phase but other differing fields post no new update.
     */
    private suspend fun watchCallState() {
        var previous: Pair<String, CallPhase>? = null
        callManager.state.collect { state ->
            val current = state.callId to state.phase
            if (current != previous) {
                previous = current
                CallNotifications.update(appContext, state)
            }
        }
    }

    /**
     * The first connect of a session passes queueIfRunning = false. A reconnect with the same uid
     * and token passes true. For example, "42:t1" connects (false), drops and reconnects (true),
     * and a switch to "7:t2" gives false again. A disconnect leaves connectedSession unchanged.
     */
    private suspend fun watchConnection() {
        var connectedSession: String? = null
        wsClient.connected.collect { connected ->
            if (connected) {
                val session = "${sessionManager.uid}:${sessionManager.token}"
                refreshAccountDataInBackground(connectedSession == session)
                connectedSession = session
            }
        }
    }

    /**
     * Listing all conversations serves as a probe that the account's database opens and reads. On
     * success it refreshes profile, groups and account states. On failure it logs out, then closes
     * the database.
     */
    private suspend fun validateDatabaseOnStartup() {
        val validation = runCatching { database().conversationDao().listAll() }
        if (validation.isSuccess) {
            refreshProfileAndGroups()
            refreshAccountStates()
            return
        }
        AppFileLogger.w("Database", "startup validation failed", validation.exceptionOrNull())
        authRepository.logout()
        TelbenexDatabase.close()
    }

    /**
     * Checks the owner before doing any work. If refreshFriends returns false, check throws
     * IllegalStateException, which propagates out of the chat-sync block.
     */
    private suspend fun refreshFriendsForSession(owner: Long, token: String) {
        if (owner != sessionManager.uid || token != sessionManager.token) {
            throw CancellationException("Session changed")
        }
        refreshSafetyNotices()
        check(contactRepository.refreshFriends()) { "好友状态刷新未成功" }
    }

    /**
     * Delegates with the default queueIfRunning = false.
     */
    private suspend fun initialAccountRefresh() {
        refreshAccountDataInBackground()
    }

    /**
     * On login it connects, loads the new uid's conversations and starts the refreshes, in that
     * order. On logout it tears down in order: the owner is cleared, the socket closed, contacts
     * cleared and calls ended with their notification removed, and the database closed last.
     */
    private suspend fun watchLoggedIn() {
        sessionManager.loggedIn.collect { isLoggedIn ->
            if (isLoggedIn) {
                wsClient.connect(force = false)
                loadConversations(sessionManager.uid)
                initialAccountRefresh()
            } else {
                activeDatabaseOwner = null
                wsClient.close()
                contactRepository.clearSession()
                callManager.closeForLogout()
                CallNotifications.clear(appContext)
                TelbenexDatabase.close()
            }
        }
    }

    /**
     * The owner is checked on both sides of the fetch. getOrThrow turns a failed Result into an
     * exception, so the profile request body fails instead of completing quietly.
     */
    private suspend fun refreshProfileForSession(owner: Long, token: String) {
        checkRefreshOwner(owner, token)
        profileRepository.refreshProfile().getOrThrow()
        checkRefreshOwner(owner, token)
    }

    // Aborts the refresh once the signed-in session no longer matches the one it started for.
    private fun checkRefreshOwner(owner: Long, token: String) {
        if (owner != sessionManager.uid || token != sessionManager.token) {
            throw CancellationException("Session changed")
        }
    }

    /**
     * Runs the block on the shared supervisor scope, so its failure does not cancel other work in
     * the container.
     */
    fun launchBackground(block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)

    fun enqueueImageUpload(
        accountId: Long,
        convId: Long,
        upload: suspend () -> Unit,
    ) {
        // Uploads for the same account and conversation share a key and form one chain. Different
        // conversations upload in parallel.
        val key = accountId to convId
        // Reading the previous job and storing the new one happen under one lock, so two
        // concurrent enqueues chain one after the other instead of both waiting on the same
        // predecessor.
        synchronized(imageUploadJobs) {
            val previous = imageUploadJobs[key]
            val job =
                scope.launch {
                    // Waits for the previous upload with the same account and conversation, so
                    // uploads to one conversation run one at a time in enqueue order, and skips
                    // the upload when another account has taken over meanwhile.
                    enqueueImageUploadJob(previous, accountId, upload)
                }
            // The entry is stored before the completion handler is registered. A job that has
            // already finished runs the handler at once on this thread, which still holds the
            // reentrant lock, and finds its own entry to remove.
            imageUploadJobs[key] = job
            job.invokeOnCompletion {
                synchronized(imageUploadJobs) {
                    // An entry is removed only if it is still this job. For example, if A and then
                    // B are enqueued for one key and A finishes, the map keeps B, and only B's
                    // completion clears the key.
                    if (imageUploadJobs[key] === job) imageUploadJobs.remove(key)
                }
            }
        }
    }
}
