/*
 * Pairs a message list with a nullable Long cursor for paging.
 */
package com.telbenex.im.domain.model

data class SavedPage(
  val messages: List<Message>,
  val nextBeforeId: Long?
)
