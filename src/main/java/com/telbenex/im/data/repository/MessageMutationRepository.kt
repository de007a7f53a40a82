package com.telbenex.im.data.repository

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.data.local.TelbenexDatabase

internal fun chatAccount(session: SessionManager, database: () -> TelbenexDatabase): ChatAccount {
    check(session.uid > 0 && session.loggedIn.value) { "请先登录" }
    return ChatAccount(session.uid, session.token ?: error("请先登录"), database())
}

/**
 * Non-object elements are dropped, and a missing array gives an empty list.
 */
internal fun JsonObject.objects(name: String): List<JsonObject> =
    getAsJsonArray(name)?.mapNotNull { element -> element.takeIf { it.isJsonObject }?.asJsonObject }.orEmpty()

/**
 * Missing or JSON-null fields read as 0.
 */
internal fun JsonObject.number(name: String): Long =
    get(name)?.takeUnless { it.isJsonNull }?.asLong ?: 0L

internal fun JsonObject.text(name: String): String =
    get(name)?.takeUnless { it.isJsonNull }?.asString.orEmpty()

/**
 * Malformed or non-object JSON yields an empty object instead of throwing.
 */
internal fun jsonObject(value: String): JsonObject =
    runCatching { JsonParser.parseString(value).asJsonObject }.getOrElse { JsonObject() }
