/*
 * Checks that marking moments notices read clears the unread flag only when the revision taken at
 * load time is still current, so a notice that arrives during the load stays unread.
 */
package com.telbenex.im.core.session

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MomentsNoticeStoreTest {
    @Test
    fun markReadKeepsANoticeThatArrivedDuringTheLoad() {
        MomentsNoticeStore.applyNotification(null)
        val loaded = MomentsNoticeStore.currentRevision()
        MomentsNoticeStore.applyNotification(null)
        MomentsNoticeStore.clearIfUnchanged(loaded)
        assertTrue(MomentsNoticeStore.hasUnread.value)
        MomentsNoticeStore.clearIfUnchanged(MomentsNoticeStore.currentRevision())
        assertFalse(MomentsNoticeStore.hasUnread.value)
    }
}
