/*
 * Invokes the upload lambda once, suspending until it completes or throws.
 */
package com.telbenex.im.feature.chat

internal suspend fun runUploadAction(upload: suspend () -> Unit) = upload()
