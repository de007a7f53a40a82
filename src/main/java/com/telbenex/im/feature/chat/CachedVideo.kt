/*
 * Pairs a cached video file with a protection handle that close releases, so callers can use it in
 * a use block.
 */
package com.telbenex.im.feature.chat

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 视频缓存句柄。
 *
 * <p>close 只会释放一次 protection。</p>
 */
class CachedVideo(
    val file: File,
    private val protection: AutoCloseable,
) : AutoCloseable {
    private val closed = AtomicBoolean()

    override fun close() {
        // compareAndSet lets only the first of repeated or concurrent close calls through.
        if (closed.compareAndSet(false, true)) {
            protection.close()
        }
    }
}
