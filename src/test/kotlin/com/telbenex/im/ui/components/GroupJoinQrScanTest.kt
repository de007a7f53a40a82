package com.telbenex.im.ui.components

import com.telbenex.im.navigation.handleScannedQr
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupJoinQrScanTest {
    @Test
    fun scannerReadsTheGroupJoinCodeAsThatGroup() {
        val seen = mutableListOf<String>()
        // A numeric token is also read as a group id, so the groupId parameter must win.
        handleScannedQr(
            raw = groupJoinQrContent(1234L, "98765"),
            onPcLogin = { seen += "pc:$it" },
            onUser = { seen += "user:$it" },
            onGroup = { seen += "group:$it" },
            onUnknown = { seen += "unknown" },
        )
        assertEquals(listOf("group:1234"), seen)
    }
}
