/*
 * Holds one websocket event: its type, an optional JSON payload, and an account id that defaults
 * to 0.
 */
package com.telbenex.im.core.ws

import com.google.gson.JsonObject

data class WsEvent(val type: String, val data: JsonObject?, val accountId: Long = 0)
