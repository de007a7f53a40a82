/*
 * Pairs the id and name of one user who liked a moment.
 */
package com.telbenex.im.domain.model

data class MomentLikeUser(val userId: Long, val name: String)
