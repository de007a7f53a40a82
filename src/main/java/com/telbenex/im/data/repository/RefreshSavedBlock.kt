/*
 * Checks the account against the repository session, then runs MessageMutationMerge.preview for
 * the saved-messages id, uid times 100_000_001.
 */
package com.telbenex.im.data.repository

internal class RefreshSavedBlock(
    private val account: ChatAccount,
    private val repository: ChatFeaturesRepository,
) {
    suspend operator fun invoke() {
        account.check(repository.session)
        MessageMutationMerge.preview(
            account.db,
            account.uid * 100_000_001L,
            account.uid,
            true,
        )
    }
}
