package com.telbenex.host

import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric's own shadow of libcore's InetAddressUtils resolves any host name, so every name the hosts file
 * maps reads as a numeric address; on a device only IP literals do. The Aliyun OSS SDK refuses an https
 * endpoint whose host is numeric, so under the stock shadow it refused the stand-in's https://localhost too.
 * Registered in robolectric.properties.
 */
@Implements(className = "libcore.net.InetAddressUtils", isInAndroidSdk = false)
class LiteralAddressShadow {
    companion object {
        @JvmStatic
        @Implementation
        fun parseNumericAddressNoThrow(address: String?): InetAddress? =
            address?.takeIf { it.isNotEmpty() && (it.all { c -> c.isDigit() || c == '.' } || ':' in it) }
                ?.let { runCatching { InetAddress.getByName(it) }.getOrNull() }
    }
}
