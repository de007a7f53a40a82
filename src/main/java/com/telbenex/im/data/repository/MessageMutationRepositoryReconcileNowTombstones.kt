/*
 * Tombstones every listed message in the same uid-derived chat that syncSavedChanges uses, then
 * refreshes that chat's preview.
 */
package com.telbenex.im.data.repository

import com.google.gson.JsonObject
import com.telbenex.im.domain.model.MessageKey

internal suspend fun MessageMutationRepository.reconcileNowTombstones(page: JsonObject, a: ChatAccount) {
    page.objects("items").forEach {
        val key = MessageKey("PRIVATE", a.uid * 100000001L, a.uid, it.text("msgId"))
        tombstone(a, key)
    }
    // Runs once per page, even when items is empty.
    MessageMutationMerge.preview(a.db, a.uid * 100000001L, a.uid, true)
}
