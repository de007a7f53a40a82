/*
 * Carries a sender's uid, display name, optional avatar and outgoing flag.
 */
package com.telbenex.im.domain.model

data class SavedSenderPresentation(
  val uid: Long,
  val name: String,
  val avatar: String?,
  val outgoing: Boolean
)
