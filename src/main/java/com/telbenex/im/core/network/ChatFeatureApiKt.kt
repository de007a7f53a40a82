/*
 * Unwraps ApiResult data, throwing ChatFeatureException on failure or with code 503 when data is
 * null.
 */
package com.telbenex.im.core.network

fun <T> ApiResult<T>.required(): T {
    if (!isSuccess) throw ChatFeatureException(code, displayMessage)
    return data ?: throw ChatFeatureException(503, "服务返回的数据不完整，请重试")
}
