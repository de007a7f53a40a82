/*
 * Opens the given account's database and queries its conversation list; if opening or querying
 * fails, the database is closed and the error is rethrown.
 */
package com.telbenex.im.core.di

import com.telbenex.im.data.local.TelbenexDatabase

/** 打开该账号的数据库并读取一次会话列表。 */
suspend fun loadConversations(accountId: Long) {
    try {
        val database = TelbenexDatabase.open(
            AppContainer.appContext,
            accountId
        )
        database.conversationDao().listAll()
    } catch (error: Exception) {
        // 打开或查询失败时先关闭数据库再抛出。
        TelbenexDatabase.close()
        throw error
    }
}
