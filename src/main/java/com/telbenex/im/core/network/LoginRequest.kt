/*
 * Bundles username and password with platform and device id; all four are required strings.
 */
package com.telbenex.im.core.network

data class LoginRequest(
    val username: String,
    val password: String,
    val platform: String,
    val deviceId: String
)
