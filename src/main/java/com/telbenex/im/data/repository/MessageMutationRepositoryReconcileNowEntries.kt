/*
 * Applies one page of remote edits or deletions to local data, then saves the page's next cursor
 * under that kind's key.
 */
package com.telbenex.im.data.repository

import com.google.gson.JsonObject
import com.telbenex.im.data.local.entity.ChatFeatureState

internal suspend fun MessageMutationRepository.reconcileNowEntries(page: JsonObject, a: ChatAccount, kind: String, next: Long) {
    // Any kind other than "deletions" is handled as an edit.
    for (obj in page.objects("items")) if (kind == "deletions") applyDelete(a, obj) else applyEdit(a, obj)
    a.db.featureDao().put(ChatFeatureState("cursor:$kind", next.toString()))
}
