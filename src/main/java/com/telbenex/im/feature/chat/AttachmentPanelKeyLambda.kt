/*
 * Turns a per-item key function into an index-based one by reading items[p1] before calling it.
 */
package com.telbenex.im.feature.chat

internal class AttachmentPanelKeyLambda(
    private val key: (AttachmentItem) -> Any,
    private val items: List<AttachmentItem>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
