/*
 * Acquires a streaming-cache lease for the given owner using the application context, and stores
 * it in the supplied reference holder.
 */
package com.telbenex.im.feature.chat

import android.content.Context
import com.telbenex.im.data.repository.VideoStreamingCache
import kotlin.jvm.internal.Ref

internal fun acquireVideoLease(
    allocated: Ref.ObjectRef<VideoStreamingCache.Lease>,
    context: Context,
    owner: Long,
) {
    allocated.element = VideoStreamingCache.acquire(context.applicationContext, owner)
}
