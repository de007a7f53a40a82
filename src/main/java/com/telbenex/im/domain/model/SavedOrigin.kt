/*
 * Bundles a message id with its conversation, sender identity and conversation title.
 */
package com.telbenex.im.domain.model

data class SavedOrigin(
  val convId: Long,
  val msgId: String,
  val senderUid: Long,
  val senderName: String,
  val conversationTitle: String
)
