/*
 * Builds a toggle callback that ignores the Boolean it receives and flips friend.userId using the
 * captured checked flag. Set plus and minus make a repeated add or remove leave the set unchanged.
 */
package com.telbenex.im.feature.moments

import androidx.compose.runtime.MutableState
import com.telbenex.im.domain.model.User

internal fun FriendToggleHandler(checked: Boolean, friend: User, working: MutableState<Set<Long>>) = { _: Boolean ->
    working.value =
        if (checked) working.value - friend.userId else working.value + friend.userId
}
