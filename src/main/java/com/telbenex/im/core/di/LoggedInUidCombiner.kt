/*
 * Maps session state to the active uid, with 0 when logged out.
 */
package com.telbenex.im.core.di

import com.telbenex.im.core.session.SessionProfile

fun combineLoggedInUid(loggedIn: Boolean, profile: SessionProfile): Long =
    if (loggedIn) profile.uid else 0L
