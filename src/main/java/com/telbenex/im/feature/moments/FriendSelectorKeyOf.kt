/*
 * Turns a per-user key function into an index-based key lookup over items.
 */
package com.telbenex.im.feature.moments

import com.telbenex.im.domain.model.User

internal fun FriendSelectorKeyOf(items: List<User>, key: (User) -> Any) = { index: Int -> key(items[index]) }
