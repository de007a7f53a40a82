package com.telbenex.im.feature.auth

/**
 * Private, so only code in this file can use it.
 */
private enum class RegisterField {
    SMS_CODE,
    PASSWORD,
    GENERAL
}
