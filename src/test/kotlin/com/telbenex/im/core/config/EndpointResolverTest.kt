/*
 * Drives EndpointResolver with a fake fetch, a list recording each origin passed to changed, and a
 * settable clock in milliseconds. This checks refresh timing and back-off without real waiting.
 */
package com.telbenex.im.core.config

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EndpointResolverTest {
    private var clock = 1_000_000L
    private var origin = "https://a.example"
    private var failing = false
    private var fetches = 0
    private val changes = mutableListOf<String>()

    /**
     * Every fetch is counted. A successful one reports refreshAfterSeconds 60 for the current
     * origin.
     */
    private val resolver = EndpointResolver(
        fetch = {
            fetches++
            if (failing) throw IOException("down")
            EndpointConfiguration(origin, "$origin/api/", "wss://${origin.removePrefix("https://")}/ws", "android", 1, 60)
        },
        changed = { changes += it.baseUrl },
        now = { clock },
    )

    @Test
    fun callsBackOnlyWhenTheOriginChanges() {
        resolver.refresh()
        clock += 60_000
        // 60 s after the first fetch, the 60 s interval has passed, so this fetches again. The
        // unchanged origin gives no second callback.
        resolver.refresh()
        assertEquals(2, fetches)
        assertEquals(listOf("https://a.example"), changes)
        origin = "https://b.example"
        clock += 60_000
        resolver.refresh()
        assertEquals(listOf("https://a.example", "https://b.example"), changes)
        assertEquals(clock, resolver.current!!.checkedAt)
    }

    @Test
    fun backsOffAfterFailedFetches() {
        failing = true
        resolver.refresh()
        assertNull(resolver.current)
        clock += 15_000
        // 15 s after the first failure, the wait has passed, so this forced refresh fetches.
        resolver.refresh(force = true)
        assertEquals(2, fetches)
        // The second failure doubles the wait to 30 s: a forced refresh 15 s later is skipped.
        clock += 15_000
        resolver.refresh(force = true)
        assertEquals(2, fetches)
        clock += 15_000
        failing = false
        // 30 s after the second failure, the doubled wait has passed. The fetch succeeds and
        // reports the origin exactly once.
        resolver.refresh(force = true)
        assertEquals(3, fetches)
        assertEquals(listOf("https://a.example"), changes)
    }
}
