/*
 * Groups a conversation id with its title, preview text and count.
 */
package com.telbenex.im.domain.model

data class SavedSource(
  val convId: Long,
  val title: String,
  val preview: String,
  val count: Int
)
