package com.telbenex.im.feature.chat

private class ChatRoomItemDefaultContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    // Items share no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // Reading the item keeps the out-of-range failure the typed variant has.
        items[index]
        return null
    }
}
