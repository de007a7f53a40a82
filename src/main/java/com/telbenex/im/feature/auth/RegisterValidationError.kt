package com.telbenex.im.feature.auth

/**
 * Private to this file. It pairs one message with the RegisterField it belongs to.
 */
private data class RegisterValidationError(
    val field: RegisterField,
    val message: String,
)
