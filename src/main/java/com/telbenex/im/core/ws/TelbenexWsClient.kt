/*
 * Runs a token-authenticated WebSocket session for the signed-in account and tracks whether it is
 * usable. connect waits for endpoints.awaitInitial, then openSocket sends AUTH on open. The
 * connection counts as ready only when the server sends WS_READY, which starts the heartbeat and
 * flushes queued messages. A generation counter, captured by every listener and background job,
 * makes callbacks from replaced sockets do nothing. Shared mutable state is changed while holding
 * this instance's monitor. Failures, timeouts and remote closes lead to scheduleReconnect, which
 * retries with backoff until the connection is up or the session ends.
 */
package com.telbenex.im.core.ws

import android.os.SystemClock
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.telbenex.im.core.config.ClientEndpointManager
import com.telbenex.im.core.config.ServerConfig
import com.telbenex.im.core.log.AppFileLogger
import com.telbenex.im.core.session.SessionManager
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class TelbenexWsClient(
    private val okHttpClient: OkHttpClient,
    private val sessionManager: SessionManager,
    private val endpoints: ClientEndpointManager
) {
    private val gson = Gson()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var socket: WebSocket? = null
    private var heartbeatJob: Job? = null
    private var reconnectJob: Job? = null
    private var initialConnectJob: Job? = null
    private var authTimeoutJob: Job? = null
    /**
     * Incremented by connect, openSocket and close; each listener and job keeps the value it was
     * created with and stops acting once the counter has moved on.
     */
    private val generation = AtomicInteger(0)
    @Volatile private var manualClose = false
    @Volatile private var connecting = false
    /**
     * elapsedRealtime of the last message accepted from the current socket; it starts at 0 and is
     * compared against the 45 s staleness limit in resumeConnection and the 60 s limit in the
     * heartbeat.
     */
    @Volatile private var lastReceivedAt = 0L
    /**
     * FIFO of envelopes that could not be sent yet; it is drained on WS_READY and emptied by
     * close, and nothing bounds its size.
     */
    private val pending = ArrayDeque<Map<String, Any?>>()
    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected
    private val mailbox = WsEventMailbox()
    val incomingEvents: Flow<WsEvent> = mailbox.incoming
    val events: SharedFlow<WsEvent> = mailbox.observed
    val activity by lazy { ConversationActivity(this, sessionManager) }

    fun eventHandled(event: WsEvent) = mailbox.handled(event)

    fun resumeConnection() {
        // Force une reconnexion si la socket semble connectée mais ne reçoit plus rien depuis 45 s.
        if (sessionManager.loggedIn.value != true) return
        // Example: connected, last message at 10 000 ms, now 60 000 ms, so 50 000 > 45 000 and the
        // socket is torn down; when not connected, force is false and an attempt already in
        // progress is left alone.
        val stale = _connected.value && SystemClock.elapsedRealtime() - lastReceivedAt > 45_000
        connect(force = stale)
    }

    @Synchronized
    fun sendIfReady(type: String, data: Any?): Boolean {
        // Unlike send, a message that cannot go out is dropped here rather than queued, and no
        // reconnect is started.
        if (!_connected.value) return false
        val current = socket ?: return false
        return current.send(
            gson.toJson(
                mapOf(
                    "type" to type,
                    "data" to data,
                    "timestamp" to System.currentTimeMillis()
                )
            )
        )
    }

    @Synchronized
    fun connect(force: Boolean = true) {
        val token = sessionManager.token?.takeIf { it.isNotBlank() } ?: return
        manualClose = false
        // A non-forced call does nothing while an attempt is pending or the link is up; a forced
        // one replaces whatever socket exists.
        if (!force && (connecting || _connected.value)) return
        reconnectJob?.cancel()
        initialConnectJob?.cancel()
        val id = generation.incrementAndGet()
        connecting = true
        _connected.value = false
        heartbeatJob?.cancel()
        // The old socket is cancelled outright; its listener callbacks are ignored because the
        // generation has already moved on.
        socket?.cancel()
        initialConnectJob = scope.launch {
            try {
                endpoints.awaitInitial()
            } catch (_: IOException) {
                synchronized(this@TelbenexWsClient) {
                    // Une nouvelle tentative ou un logout peut avoir remplacé cette tentative
                    // pendant l'attente. La génération évite de reconnecter l'ancien compte.
                    if (!manualClose && generation.get() == id) {
                        markDisconnected()
                        scheduleReconnect()
                    }
                }
                return@launch
            }
            synchronized(this@TelbenexWsClient) {
                // The token comparison stops a socket from opening with the old credentials if the
                // session changed during awaitInitial.
                if (
                    !manualClose &&
                    generation.get() == id &&
                    sessionManager.token == token
                ) openSocket(token, if (force) "manual" else "auto")
            }
        }
    }

    // Appelé en synchronized(TelbenexWsClient).
    @Synchronized
    private fun openSocket(token: String, reason: String) {
        connecting = true
        _connected.value = false
        heartbeatJob?.cancel()
        authTimeoutJob?.cancel()
        // This second increment gives the new listener and auth timeout their own id, so anything
        // tied to the previous socket is invalidated.
        val id = generation.incrementAndGet()
        socket?.close(1000, "reconnect")
        // The pair's first value is the host name reported to endpoints.failed, and the second is
        // the socket URL.
        val resolved = ServerConfig.connectionUrls()
        val host = resolved.first
        val request = Request.Builder()
            .url(resolved.second)
            .build()
        socket = okHttpClient.newWebSocket(
            request,
            listener(token, id, host)
        )
        // If WS_READY has not arrived within 15 s for this socket, its host is marked failed and a
        // retry is scheduled.
        authTimeoutJob = scope.launch {
            delay(15_000)
            synchronized(this@TelbenexWsClient) {
                if (generation.get() == id && !_connected.value && !manualClose) {
                    endpoints.failed(host)
                    socket?.cancel()
                    markDisconnected()
                    scheduleReconnect()
                }
            }
        }
    }

    @Synchronized
    fun send(type: String, data: Any? = null) {
        val message = mapOf(
            "type" to type,
            "data" to data,
            "timestamp" to System.currentTimeMillis()
        )
        val current = socket
        // connect(force = false) is a no-op when an attempt is already running, so repeated sends
        // only queue.
        if (!_connected.value || current == null) {
            pending.add(message)
            connect(force = false)
            return
        }
        val sent = current.send(gson.toJson(message))
        // OkHttp returns false when the socket is closing or failed or its outgoing buffer is
        // full; the message is kept and a reconnect starts at once.
        if (!sent) {
            pending.add(message)
            markDisconnected()
            scheduleReconnect(immediate = true)
        }
    }

    @Synchronized
    fun close() {
        manualClose = true
        // Bumping the generation makes every outstanding listener and job ignore its next
        // callback, and manualClose blocks scheduleReconnect.
        generation.incrementAndGet()
        initialConnectJob?.cancel()
        authTimeoutJob?.cancel()
        reconnectJob?.cancel()
        heartbeatJob?.cancel()
        socket?.close(1000, "logout")
        socket = null
        connecting = false
        pending.clear()
        _connected.value = false
    }

    /**
     * expectedUid is evaluated when the listener is built, so events are tagged with the account
     * that opened this socket.
     */
    private fun listener(
        token: String,
        id: Int,
        expectedHost: String,
        expectedUid: Long = sessionManager.uid
    ) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (id != generation.get() || manualClose) {
                webSocket.cancel()
                return
            }
            // AUTH goes out directly on the raw socket because send would queue it while connected
            // is still false.
            webSocket.send(
                gson.toJson(
                    mapOf(
                        "type" to "AUTH",
                        "data" to token,
                        "timestamp" to System.currentTimeMillis()
                    )
                )
            )
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(this@TelbenexWsClient) {
                // Messages from a replaced socket are dropped before they refresh lastReceivedAt.
                if (id != generation.get()) return
                lastReceivedAt = SystemClock.elapsedRealtime()
                // Le listener OkHttp ne doit jamais interrompre le transport par une exception.
                // Un message serveur isolé, malformé ou invalide est ignoré sans clore la socket.
                runCatching<Unit> {
                    val json = gson.fromJson(text, JsonObject::class.java) ?: return@runCatching
                    val type = json.get("type").asStringOrNull().orEmpty()
                    // A missing, non-string or blank type is ignored.
                    if (type.isBlank()) return@runCatching
                    val data = json.get("data").asObjectOrNull()
                    when (type) {
                        "WS_READY" -> {
                            authTimeoutJob?.cancel()
                            connecting = false
                            _connected.value = true
                            reconnectJob?.cancel()
                            startHeartbeat(webSocket, id)
                            synchronized(this@TelbenexWsClient) {
                                // An entry is removed only after its send succeeds, so on failure
                                // it stays at the head for the next flush.
                                while (pending.isNotEmpty()) {
                                    if (!webSocket.send(gson.toJson(pending.first()))) {
                                        markDisconnected()
                                        scheduleReconnect(immediate = true)
                                        break
                                    }
                                    pending.removeFirst()
                                }
                            }
                        }
                        "PING" -> send("PONG")
                        "AUTH_SUCCESS", "HEARTBEAT", "PONG" -> Unit
                        "CHAT_ACTION", "PRESENCE_SNAPSHOT" -> if (data != null) scope.launch {
                            // Ces événements sont transmis directement à ConversationActivity
                            // au lieu de passer par la boîte aux lettres.
                            if (id == generation.get() && _connected.value && expectedUid == sessionManager.uid) {
                                activity.receive(type, data)
                            }
                        }
                        else -> mailbox.offer(WsEvent(type, data, expectedUid))
                    }
                }.onFailure {
                    AppFileLogger.w("WebSocket", "ignored malformed message", it)
                }
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(this@TelbenexWsClient) {
                if (id != generation.get()) return
                // A transport failure counts against the host, whereas a clean close in onClosed
                // does not.
                endpoints.failed(expectedHost)
                markDisconnected()
                scheduleReconnect()
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(this@TelbenexWsClient) {
                if (id != generation.get()) return
                markDisconnected()
                if (!manualClose) scheduleReconnect()
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Accuser le close distant et recycler le transport sans attendre onClosed. A close
            // frame without a status reports 1005, which may not be sent back, so 1000 answers it.
            webSocket.close(if (code == 1005) 1000 else code, reason)
            synchronized(this@TelbenexWsClient) {
                if (id != generation.get()) return
                markDisconnected()
                if (!manualClose) scheduleReconnect()
            }
        }
    }

    /**
     * Callers shown here hold the monitor when calling this; it does not close the socket or
     * schedule a retry itself.
     */
    private fun markDisconnected() {
        authTimeoutJob?.cancel()
        connecting = false
        _connected.value = false
        heartbeatJob?.cancel()
    }

    @Synchronized
    private fun scheduleReconnect(immediate: Boolean = false) {
        if (manualClose || sessionManager.loggedIn.value != true) return
        // Only one retry loop runs at a time; while one is active, a later immediate request does
        // not shorten its wait.
        if (reconnectJob?.isActive == true) return
        reconnectJob = scope.launch {
            var attempt = 0
            while (true) {
                // The loop ends on its own once WS_READY has set connected.
                if (manualClose || sessionManager.loggedIn.value != true || _connected.value) return@launch
                // Le jeton est relu à chaque cycle ; sans jeton, on réessaie après 1 s.
                val token = sessionManager.token?.takeIf { it.isNotBlank() }
                if (token == null) {
                    delay(1_000)
                    continue
                }
                // Le premier cycle peut être immédiat ; les suivants appliquent le backoff exponentiel.
                val wait = if (immediate && attempt == 0) 0L else reconnectDelayMs(attempt)
                if (wait > 0) delay(wait)
                if (manualClose || sessionManager.loggedIn.value != true || _connected.value) return@launch
                try {
                    endpoints.awaitInitial()
                    synchronized(this@TelbenexWsClient) {
                        // Le jeton a pu changer ou la session se fermer pendant l'attente.
                        if (
                            !manualClose &&
                            sessionManager.token == token &&
                            !_connected.value &&
                            !connecting
                        ) {
                            openSocket(token, "retry-$attempt")
                        }
                    }
                } catch (_: IOException) {
                    // Ignoré : le cycle suivant retente.
                }
                // A fixed 4 s pause follows every cycle, including ones that opened a socket,
                // before the next check.
                attempt++
                delay(4_000)
            }
        }
    }

    private fun startHeartbeat(webSocket: WebSocket, id: Int) {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            // Each 25 s tick first checks for silence, then sends a PING; the loop stops when the
            // socket is replaced, closed or marked disconnected.
            while (!manualClose && id == generation.get() && _connected.value) {
                delay(25_000)
                if (manualClose || id != generation.get() || !_connected.value) return@launch
                // Example: last message at 100 000 ms, tick at 165 000 ms, giving 65 000 > 60 000,
                // so the transport is recycled.
                if (SystemClock.elapsedRealtime() - lastReceivedAt > 60_000) {
                    // Plus rien reçu depuis 60 s sans fermeture TCP : on recycle le transport.
                    synchronized(this@TelbenexWsClient) {
                        if (manualClose || id != generation.get()) return@launch
                        webSocket.cancel()
                        markDisconnected()
                        scheduleReconnect(immediate = true)
                    }
                    return@launch
                }
                val sent = webSocket.send(
                    gson.toJson(
                        mapOf(
                            "type" to "PING",
                            "timestamp" to System.currentTimeMillis()
                        )
                    )
                )
                // A failed PING send means OkHttp has stopped accepting frames, so the socket is
                // treated as down without waiting for a callback.
                if (!sent) {
                    synchronized(this@TelbenexWsClient) {
                        if (manualClose || id != generation.get()) return@launch
                        markDisconnected()
                        scheduleReconnect(immediate = true)
                    }
                    return@launch
                }
            }
        }
    }

    private fun reconnectDelayMs(attempt: Int): Long {
        // 1s, 2s, 4s, 8s, 16s, puis 30s.
        return (1_000L shl attempt.coerceAtMost(6)).coerceAtMost(30_000L)
    }
}
