/*
 * Describes a user, and accountStatusLabel recomputes its label from userStatus and userDeleted on
 * each read.
 */
package com.telbenex.im.domain.model

data class User(
  val userId: Long,
  val username: String,
  val nickname: String,
  val avatar: String?,
  val remark: String? = null,
  val userStatus: Int? = null,
  val userDeleted: Boolean = false
) {
  val accountStatusLabel
    get() = accountStatusLabel(userStatus, userDeleted)
}
