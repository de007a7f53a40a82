/*
 * Shares one size-capped media cache per cache folder and hands out read-through data source
 * factories as counted leases. Clear is refused while any lease is open. All map and count changes
 * happen under the object's lock, which Lease.close also takes.
 */
package com.telbenex.im.data.repository

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.walkTopDown

/**
 * Media cache.
 *
 * The SimpleCache instance is process-wide for each cache directory and is never released here.
 * The clear operation is refused while any lease from that directory is active.
 */
object VideoStreamingCache {
    /**
     * active counts open leases from this cache.
     */
    class Entry(val cache: SimpleCache, var active: Int = 0)

    private val entries = mutableMapOf<File, Entry>()

    private fun directory(context: Context) = File(context.cacheDir, "video_streams")

    @Synchronized
    private fun entry(context: Context): Entry {
        val dir = directory(context).canonicalFile
        /**
         * Keying by canonical path makes different spellings of one folder share a SimpleCache.
         * The evictor caps it at 64L shl 20 = 67,108,864 bytes.
         */
        return entries.getOrPut(dir) {
            Entry(SimpleCache(directory(context), LeastRecentlyUsedCacheEvictor(64L shl 20), StandaloneDatabaseProvider(context.applicationContext)))
        }
    }

    @Synchronized
    fun acquire(context: Context, owner: Long): Lease {
        val entry = entry(context)
        // For owner 7 and a spec without a key, the cache key is "7:" plus the URI. Reads block
        // while another reader holds the same span, and go upstream after a cache error.
        val source = CacheDataSource.Factory()
            .setCache(entry.cache)
            // Cache keys are scoped to the owner.
            .setCacheKeyFactory { spec -> "$owner:${spec.key ?: spec.uri}" }
            .setFlags(CacheDataSource.FLAG_BLOCK_ON_CACHE or CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
            .setUpstreamDataSourceFactory(
                DefaultDataSource.Factory(
                    context.applicationContext,
                    DefaultHttpDataSource.Factory().setConnectTimeoutMs(15_000).setReadTimeoutMs(20_000)
                )
            )
        entry.active++
        return Lease(source, entry)
    }

    class Lease(val factory: CacheDataSource.Factory, private val entry: Entry) : AutoCloseable {
        private val closed = AtomicBoolean()

        override fun close() {
            // compareAndSet makes repeated close calls decrement only once.
            if (closed.compareAndSet(false, true)) synchronized(VideoStreamingCache) { entry.active-- }
        }
    }

    @Synchronized
    @Throws(IOException::class) fun usage(context: Context): Long {
        // When no cache is open, the folder's file sizes are summed without opening one.
        entries[directory(context).canonicalFile]?.cache?.let { return it.cacheSpace }
        return directory(context).walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }

    @Synchronized
    fun clear(context: Context): Long {
        val entry = entry(context)
        // A result of 0 means either refused or nothing freed.
        if (entry.active > 0) return 0
        val cache = entry.cache
        val before = cache.cacheSpace
        // Keys are copied first because removal changes the key set.
        cache.keys.toList().forEach(cache::removeResource)
        // For example, 10 MB before and 2 MB after returns 8 MB.
        return before - cache.cacheSpace
    }
}
