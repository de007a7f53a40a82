/*
 * JSON helpers that return a string or object only when the element has exactly that shape,
 * otherwise null.
 */
package com.telbenex.im.core.ws

import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal fun JsonElement?.asStringOrNull(): String? =
    if (this != null && isJsonPrimitive && asJsonPrimitive.isString) asString else null

internal fun JsonElement?.asObjectOrNull(): JsonObject? =
    if (this != null && isJsonObject) asJsonObject else null
