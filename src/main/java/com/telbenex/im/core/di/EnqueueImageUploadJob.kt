/*
 * Runs image uploads in order: waits for the previous upload job, then runs this one only if the
 * session uid still matches.
 */
package com.telbenex.im.core.di

import kotlinx.coroutines.Job

/** 排队期间账号已切换时丢弃旧图片上传，避免账号 A 的媒体跨会话发送给账号 B。 */
suspend fun enqueueImageUploadJob(
    previousUpload: Job?,
    accountId: Long,
    upload: suspend () -> Unit
) {
    previousUpload?.join()
    if (AppContainer.sessionManager.uid == accountId) upload()
}
