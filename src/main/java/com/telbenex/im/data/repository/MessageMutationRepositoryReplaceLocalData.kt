/*
 * Runs a local-data replacement between session checks, then clears the saved-changes cursor and
 * ready flag.
 */
package com.telbenex.im.data.repository

internal suspend fun MessageMutationRepository.replaceLocalData(a: ChatAccount, replace: suspend () -> Unit) {
    a.check(session)
    replace()
    // Checked again because the session can change while replace suspends.
    a.check(session)
    a.db.featureDao().remove("cursor:saved-changes-v1")
    a.db.featureDao().remove("saved-changes-ready")
}
