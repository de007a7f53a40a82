/*
 * Exposes the repository's refresh as a suspend function that takes a Long.
 */
package com.telbenex.im.core.di

import com.telbenex.im.data.repository.FriendSafetyNoticeRepository

fun friendSafetyNoticeRefresh(repository: FriendSafetyNoticeRepository): suspend (Long) -> Unit =
    repository::refresh
