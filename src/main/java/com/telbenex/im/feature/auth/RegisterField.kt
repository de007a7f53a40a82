package com.telbenex.im.feature.auth

/**
 * The form field a RegisterValidationError belongs to; used by RegisterViewModel only.
 */
internal enum class RegisterField {
    SMS_CODE,
    PASSWORD,
    GENERAL
}
