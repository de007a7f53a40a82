/*
 * Turns a stream of cached friend rows into domain users, converting every row on each emission.
 */
package com.telbenex.im.data.repository

import com.telbenex.im.data.local.entity.FriendEntity
import com.telbenex.im.domain.model.User
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<List<FriendEntity>>.toDomainFriends(): Flow<List<User>> =
    map { rows -> rows.map { it.toDomain() } }
