/*
 * Form state for the account deletion screen's consent and request.
 */
package com.telbenex.im.feature.profile

data class DeleteAccountUiState(
  val agreed: Boolean = false,
  val loading: Boolean = false,
  val deleted: Boolean = false,
  val message: String? = null,
)
