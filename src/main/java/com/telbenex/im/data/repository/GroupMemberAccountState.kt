/*
 * Works out a group member's account status code and deleted flag from a JSON object. The JSON's
 * own values win; anything it leaves out comes from a fallback state. Top-level keys are read
 * before the same fields in a nested user object, and the first key that is present wins.
 * hasExplicitMemberAccountState reports whether the JSON carried either field at all.
 */
package com.telbenex.im.data.repository

import com.google.gson.JsonElement
import com.google.gson.JsonObject

fun JsonObject.memberAccountState(
    previous: MemberAccountState?,
    friend: MemberAccountState?,
): MemberAccountState {
    // The friend state is used only if it has a status or is marked deleted; otherwise the
    // previous state is used, and if that is null too, a default MemberAccountState().
    val fallback =
        friend?.takeIf { it.status != null || it.deleted }
            ?: previous
            ?: MemberAccountState()
    val (raw, explicitDeleted) = rawMemberAccountState()
    return MemberAccountState(
        status = raw ?: fallback.status,
        // A known status without a deleted flag means the account is not deleted.
        deleted =
            explicitDeleted ?: if (raw in listOf(1, 2, 3)) false else fallback.deleted,
    )
}

fun JsonObject.hasExplicitMemberAccountState(): Boolean {
    val (status, deleted) = rawMemberAccountState()
    return status != null || deleted != null
}

private fun JsonObject.rawMemberAccountState(): Pair<Int?, Boolean?> {
    // Only the first of these keys that holds a JSON object is used; a key holding a string or an
    // array is skipped.
    val user = listOf("user", "userInfo", "user_info")
        .firstNotNullOfOrNull { get(it)?.takeIf(JsonElement::isJsonObject)?.asJsonObject }
    val status = rawScalar("userStatus", "user_status", "accountStatus", "account_status")?.toIntOrNull()
        ?: user?.let { it.rawScalar("status", "userStatus", "user_status")?.toIntOrNull() }
    val deleted = rawScalar("userDeleted", "user_deleted", "accountDeleted", "account_deleted")
        ?: user?.let { it.rawScalar("deleted", "userDeleted", "user_deleted") }
    // Matching ignores case, so "TRUE" gives true; a value such as "yes" gives null, and the
    // fallback then decides.
    val parsedDeleted = deleted?.lowercase()?.let {
        when (it) {
            "1", "true" -> true
            "0", "false" -> false
            else -> null
        }
    }
    return status to parsedDeleted
}

/**
 * Only primitive values count, and numbers come back as text, so 2 becomes "2"; objects, arrays
 * and JSON null are skipped.
 */
private fun JsonObject.rawScalar(vararg names: String): String? =
    names.firstNotNullOfOrNull { name ->
        get(name)?.takeIf(JsonElement::isJsonPrimitive)?.asString
    }
