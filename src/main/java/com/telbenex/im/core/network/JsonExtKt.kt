/*
 * Extension helpers read Gson objects leniently: they try several candidate keys in order and fall
 * back to null, zero or an empty list or array when a key is missing or holds JSON null.
 */
@file:JvmName("JsonExtKt")

package com.telbenex.im.core.network

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Uses the first key whose value is present and not JSON null. A number comes back as its text, so
 * {"id": 5} gives "5".
 */
fun JsonObject.stringOrNull(vararg names: String): String? = names.firstNotNullOfOrNull { name ->
    get(name)?.takeIf { !it.isJsonNull }?.asString
}

// The first present key decides the result; an unparsable value yields 0 instead of trying later keys.
fun JsonObject.longOrZero(vararg names: String): Long = names.firstNotNullOfOrNull { name ->
    get(name)?.takeIf { !it.isJsonNull }?.let { runCatching { it.asLong }.getOrDefault(0L) }
} ?: 0L

/**
 * The narrowing toInt keeps only the low 32 bits, so 4294967297 becomes 1.
 */
fun JsonObject.intOrZero(vararg names: String): Int = longOrZero(*names).toInt()

/**
 * A non-array gives an empty list, and non-object entries are dropped, so [{}, 3] yields one
 * object.
 */
fun JsonElement.asObjectList(): List<JsonObject> = (if (isJsonArray) asJsonArray else null)
    ?.mapNotNull { if (it.isJsonObject) it.asJsonObject else null }
    ?: emptyList()

/**
 * Unlike longOrZero, a key holding a non-array is skipped and later keys are still tried; with no
 * match, a new empty JsonArray is returned.
 */
fun JsonObject.arrayOrEmpty(vararg names: String): JsonArray = names.firstNotNullOfOrNull { name ->
    get(name)?.takeIf { it.isJsonArray }?.asJsonArray
} ?: JsonArray()
