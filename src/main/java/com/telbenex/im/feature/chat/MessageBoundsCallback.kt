/*
 * Records a message's window bounds after each layout into a shared map keyed by message identity,
 * which MessageActionOpener reads when building its action state.
 */
package com.telbenex.im.feature.chat

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import com.telbenex.im.domain.model.Message

internal class MessageBoundsCallback(
    private val messageBounds: SnapshotStateMap<String, Rect>,
    private val msg: Message
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        // Each later layout overwrites the entry, so the map holds the most recent bounds.
        messageBounds[msg.identity] = coordinates.boundsInWindow()
    }
}
