/*
 * Adapts a per-item content-type function into an index-based one by looking up items[index]
 * before calling it.
 */
package com.telbenex.im.feature.chat

private class AttachmentPanelContentTypeLambda(
    private val contentType: (AttachmentItem) -> Any?,
    private val items: List<AttachmentItem>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
