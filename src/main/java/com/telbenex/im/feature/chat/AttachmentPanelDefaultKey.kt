/*
 * A key function that returns null for every attachment item it receives.
 */
package com.telbenex.im.feature.chat

private object AttachmentPanelDefaultKey : (AttachmentItem) -> Any? {
    override fun invoke(p1: AttachmentItem): Any? = null
}
