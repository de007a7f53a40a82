package com.telbenex.im.feature.auth

/**
 * It pairs one message with the RegisterField it belongs to.
 */
internal data class RegisterValidationError(
    val field: RegisterField,
    val message: String,
)
