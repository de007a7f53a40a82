/*
 * Waits for burn deadlines to expire and then deletes the expired messages. It rechecks the
 * account each second and filters the given feature rows against the clock. Once any have expired,
 * it tombstones those messages, removes their deadline rows and refreshes the affected previews,
 * all in one transaction. It returns after that single batch.
 */
package com.telbenex.im.data.repository

import androidx.room.withTransaction
import com.telbenex.im.data.local.entity.ChatFeatureState
import com.telbenex.im.domain.model.MessageKey
import kotlinx.coroutines.delay

internal class BurnDeadlineWatcher(
    private val account: ChatAccount,
    private val repository: MessageMutationRepository,
) {
    /**
     * 每秒检查一次截止时间；一旦有到期的阅后即焚消息，就在一个事务中
     * 删除这些消息及其截止记录，刷新受影响会话的预览，然后结束。
     */
    suspend operator fun invoke(deadlines: List<ChatFeatureState>) {
        if (deadlines.isEmpty()) return
        while (true) {
            account.check(repository.session)
            val now = System.currentTimeMillis()
            // 无法解析的截止时间视为永不到期。
            val expired = deadlines.filter { (it.value.toLongOrNull() ?: Long.MAX_VALUE) <= now }
            if (expired.isNotEmpty()) {
                account.db.withTransaction {
                    account.check(repository.session)
                    val affected = mutableSetOf<Long>()
                    for (feature in expired) {
                        // The feature key is "burn:" followed by a message key; a key that does
                        // not parse is skipped for this batch.
                        val key = MessageKey.parse(feature.key.removePrefix("burn:")) ?: continue
                        repository.tombstone(account, key)
                        affected += key.convId
                        account.db.featureDao().remove(feature.key)
                    }
                    for (convId in affected) MessageMutationMerge.preview(account.db, convId, account.uid, true)
                }
                // Only rows that had expired at this tick are handled; later deadlines are left
                // for the caller's next pass.
                return
            }
            delay(1_000)
        }
    }
}
