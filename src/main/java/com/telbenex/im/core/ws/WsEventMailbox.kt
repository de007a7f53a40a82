/*
 * Queues websocket events for a consumer and rebroadcasts handled ones. Producers call offer, the
 * consumer reads incoming, then handled passes the event to observed subscribers.
 */
package com.telbenex.im.core.ws

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.receiveAsFlow

class WsEventMailbox {
    /**
     * With unlimited capacity, trySend fails only on a closed channel.
     */
    private val queue = Channel<WsEvent>(capacity = Channel.UNLIMITED)
    /**
     * tryEmit returns false when slow subscribers fill these 64 slots, so the event is lost for
     * them.
     */
    private val updates = MutableSharedFlow<WsEvent>(extraBufferCapacity = 64)
    /**
     * receiveAsFlow gives each event to only one collector.
     */
    val incoming: Flow<WsEvent> = queue.receiveAsFlow()
    val observed: SharedFlow<WsEvent> = updates.asSharedFlow()

    fun offer(event: WsEvent) {
        check(queue.trySend(event).isSuccess)
    }

    fun handled(event: WsEvent) {
        updates.tryEmit(event)
    }
}
