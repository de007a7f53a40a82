/*
 * Adapts a per-user content-type function into an index-based lookup over items.
 */
package com.telbenex.im.feature.moments

import com.telbenex.im.domain.model.User

internal fun FriendSelectorContentTypeOf(
    items: List<User>,
    contentType: (User) -> Any?,
) = { index: Int -> contentType(items[index]) }
