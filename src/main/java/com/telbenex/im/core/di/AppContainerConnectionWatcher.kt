package com.telbenex.im.core.di

private suspend fun AppContainer.watchConnection() {
    var connectedSession: String? = null
    wsClient.connected.collect { connected ->
        if (connected) {
            val session = "${sessionManager.uid}:${sessionManager.token}"
            // True when this reconnect keeps the previous connection's uid and token.
            refreshAccountDataInBackground(connectedSession == session)
            connectedSession = session
        }
    }
}
