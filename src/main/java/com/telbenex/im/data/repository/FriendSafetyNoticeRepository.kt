/*
 * Keeps per-owner safety notice state in SharedPreferences: server notice policies by chat type
 * and by target, banner dismissals, and flags marking newly accepted friends and created groups.
 * Each write bumps a revision counter. Each observe function maps that counter to a fresh read of
 * the preferences, so observers re-evaluate after any change, and distinctUntilChanged drops
 * repeated results. refresh pulls target rules first, then type policies. synchronize compares the
 * friend set with the last stored set and routes the differences through removed and accepted.
 */
package com.telbenex.im.data.repository

import android.content.Context
import com.google.gson.Gson
import com.telbenex.im.core.network.SafetyNoticeDto
import com.telbenex.im.core.network.TelbenexApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

class FriendSafetyNoticeRepository(
    context: Context,
    private val api: TelbenexApi? = null,
    private val currentOwner: (() -> Long)? = null,
) {
    private val prefs = context.getSharedPreferences("friend_safety_notices", Context.MODE_PRIVATE)
    /**
     * Only the changes to this value matter. Mapping it lets every observer re-read the
     * preferences after a write.
     */
    private val revision = MutableStateFlow(0L)
    private val gson = Gson()

    suspend fun refresh(ownerId: Long) {
        if (ownerId <= 0) return
        // Skips the request when the active owner is already a different account.
        if (currentOwner != null && currentOwner.invoke() != ownerId) return
        try {
            val targetResponse = api?.safetyNoticeSnapshot()
            // Checked again after each suspending call, so a response that arrives after an
            // account switch is dropped without being written.
            if (currentOwner != null && currentOwner.invoke() != ownerId) return
            val targetRules = targetResponse?.body()?.data
            // All or nothing: a single invalid rule leaves every previously cached target rule in
            // place.
            if (targetResponse?.isSuccessful == true && targetResponse.body()?.isSuccess == true && targetRules != null &&
                targetRules.rules.values.all { rule -> rule.valid() }
            ) {
                val targetEditor = prefs.edit()
                // Clears all of this owner's old target rules in the same editor, so rules missing
                // from the snapshot disappear when the new ones are applied.
                prefs.all.keys
                    .filter { key -> key.startsWith("target-policy:$ownerId:") }
                    .forEach(targetEditor::remove)
                targetRules.rules.forEach { (targetKey, rule) ->
                    if (targetKey.matches(Regex("^(PRIVATE|GROUP):[1-9][0-9]*$"))) {
                        targetEditor.putString("target-policy:$ownerId:$targetKey", gson.toJson(rule))
                    }
                }
                targetEditor.apply()
                revision.update { value -> value + 1 }
            }
            val response = api?.safetyNotices()
            if (currentOwner != null && currentOwner.invoke() != ownerId) return
            // A missing api or body ends here, but any target rules already saved above are kept.
            val data = response?.body()?.data ?: return
            // Both PRIVATE and GROUP must be present and valid, otherwise neither is written.
            if (response.isSuccessful && response.body()?.isSuccess == true &&
                listOf("PRIVATE", "GROUP").all { type -> data[type]?.valid() == true }
            ) {
                val editor = prefs.edit()
                listOf("PRIVATE", "GROUP").forEach { type ->
                    editor.putString("policy:$ownerId:$type", gson.toJson(data.getValue(type)))
                }
                editor.apply()
                revision.update { value -> value + 1 }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (ignored: Exception) {
            // Failures keep the cached policies as they are.
            Unit
        }
    }

    /**
     * Falls back to built-in default text when the entry is missing, fails to parse or fails
     * valid(). valid() is wrapped because Gson may leave fields null.
     */
    private fun policy(ownerId: Long, group: Boolean): SafetyNoticeDto {
        val type = if (group) "GROUP" else "PRIVATE"
        return runCatching {
            gson.fromJson(prefs.getString("policy:$ownerId:$type", null), SafetyNoticeDto::class.java)
        }.getOrNull()?.takeIf { value -> runCatching { value.valid() }.getOrDefault(false) }
            ?: SafetyNoticeDto(
                content = if (group) "温馨提示：请谨慎辨别群内信息，涉及转账交易请核实身份，谨防诈骗。"
                else "温馨提示：涉及金钱交易，请仔细核实对方身份，谨防诈骗",
            )
    }

    /**
     * For owner 7 and friend 42 in a private chat, reads "target-policy:7:PRIVATE:42" first and
     * then falls back to "policy:7:PRIVATE".
     */
    private fun policy(ownerId: Long, targetId: Long, group: Boolean): SafetyNoticeDto {
        val type = if (group) "GROUP" else "PRIVATE"
        return runCatching {
            gson.fromJson(
                prefs.getString("target-policy:$ownerId:$type:$targetId", null),
                SafetyNoticeDto::class.java,
            )
        }.getOrNull()?.takeIf { it.valid() }
            ?: policy(ownerId, group)
    }

    /**
     * Resolves to the same flag key that groupCreated/dismissGroup or accepted/dismiss write.
     */
    private fun legacyKey(ownerId: Long, targetId: Long, group: Boolean): String {
        return if (group) "group:$ownerId:$targetId" else key(ownerId, targetId)
    }

    private fun dismissalKey(ownerId: Long, targetId: Long, group: Boolean, rule: SafetyNoticeDto): String {
        // Contains ruleKey and resetVersion, so a new rule or a raised resetVersion no longer
        // matches an old dismissal and the banner shows again.
        return "dismissed:$ownerId:$group:$targetId:${rule.ruleKey}:${rule.resetVersion}"
    }

    fun observeBanner(ownerId: Long, targetId: Long, group: Boolean): Flow<SafetyNoticeDto?> = revision.map {
        val rule = policy(ownerId, targetId, group)
        val legacyKey = legacyKey(ownerId, targetId, group)
        // Scope "ALL" always passes. Any other scope needs the flag key to exist, whether its
        // value is true or false.
        val isVisibleRule = rule.displayScope == "ALL" || prefs.contains(legacyKey)
        // A flag stored as false by dismiss or dismissGroup still counts as dismissed, but only
        // for the global rule with resetVersion 0 and scope "NEW".
        val isDismissed = prefs.getBoolean(dismissalKey(ownerId, targetId, group, rule), false) ||
            (rule.ruleKey == "global" && rule.resetVersion == 0L && rule.displayScope == "NEW" &&
                prefs.contains(legacyKey) && !prefs.getBoolean(legacyKey, false))
        rule.takeIf {
            ownerId > 0 && targetId > 0 && it.enabled && isVisibleRule && !(
                it.closable && it.repeatMode != "ALWAYS" && isDismissed
            )
        }
    }.distinctUntilChanged()

    fun dismissBanner(ownerId: Long, targetId: Long, group: Boolean) {
        val rule = policy(ownerId, targetId, group)
        // Uses the same condition the observer uses, so a dismissal is stored only when it can
        // hide the banner.
        if (rule.closable && rule.repeatMode != "ALWAYS") {
            prefs.edit().putBoolean(dismissalKey(ownerId, targetId, group, rule), true).apply()
            revision.update { value -> value + 1 }
        }
    }

    fun observeGroup(ownerId: Long, groupId: Long): Flow<Boolean> = revision.map {
        ownerId > 0 && groupId > 0 && prefs.getBoolean("group:$ownerId:$groupId", false)
    }.distinctUntilChanged()

    @Synchronized
    fun groupCreated(ownerId: Long, groupId: Long) {
        if (ownerId <= 0 || groupId <= 0) return
        val key = "group:$ownerId:$groupId"
        // An existing key, even one set to false, is left untouched, so a dismissed group is not
        // flagged again.
        if (prefs.contains(key)) return
        prefs.edit().putBoolean(key, true).apply()
        revision.update { it + 1 }
    }

    @Synchronized
    fun dismissGroup(ownerId: Long, groupId: Long) {
        if (ownerId <= 0 || groupId <= 0) return
        prefs.edit().putBoolean("group:$ownerId:$groupId", false).apply()
        revision.update { it + 1 }
    }

    fun observe(ownerId: Long, friendId: Long): Flow<Boolean> = revision.map {
        ownerId > 0 && friendId > 0 && prefs.getBoolean(key(ownerId, friendId), false)
    }.distinctUntilChanged()

    @Synchronized
    fun accepted(ownerId: Long, friendId: Long) {
        // A user cannot be flagged as their own new friend.
        if (ownerId <= 0 || friendId <= 0 || ownerId == friendId) return
        val key = key(ownerId, friendId)
        if (prefs.contains(key)) return
        prefs.edit().putBoolean(key, true).apply()
        revision.update { it + 1 }
    }

    @Synchronized
    fun dismiss(ownerId: Long, friendId: Long) {
        if (ownerId <= 0 || friendId <= 0) return
        // Writes false instead of removing the key, so the key still exists for the visibility and
        // legacy-dismissal checks in observeBanner.
        prefs.edit().putBoolean(key(ownerId, friendId), false).apply()
        revision.update { it + 1 }
    }

    @Synchronized
    fun removed(ownerId: Long, friendId: Long) {
        val editor = prefs.edit().remove(key(ownerId, friendId))
        // Also drops the private-chat banner dismissals for this friend. The ids are not validated
        // here.
        prefs.all.keys.filter { it.startsWith("dismissed:$ownerId:false:$friendId:") }
            .forEach(editor::remove)
        editor.apply()
        revision.update { it + 1 }
    }

    @Synchronized
    fun synchronize(ownerId: Long, current: Set<Long>, localBeforeRefresh: Set<Long>) {
        if (ownerId <= 0) return
        val known = "known:$ownerId"
        // When no set is stored yet, falls back to localBeforeRefresh if it is non-empty. With
        // neither, only a baseline is saved. For example, previous {1,2} and current {2,3} call
        // removed(1) and accepted(3).
        val previous = prefs.getStringSet(known, null)?.mapNotNull { it.toLongOrNull() }?.toSet()
            ?: localBeforeRefresh.takeIf { it.isNotEmpty() }
        if (previous != null) {
            (previous - current).forEach { removed(ownerId, it) }
            (current - previous).forEach { accepted(ownerId, it) }
        }
        prefs.edit().putStringSet(known, current.map(Long::toString).toSet()).apply()
    }

    /**
     * Shared by the friend flag functions and legacyKey.
     */
    internal fun key(ownerId: Long, friendId: Long) = "notice:$ownerId:$friendId"
}
