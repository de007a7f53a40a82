/*
 * Wraps backend replies; only code 200 counts as success.
 */
package com.telbenex.im.core.network

import com.telbenex.im.domain.model.accountStatusWording

data class ApiResult<T>(
    val code: Int = 0,
    val msg: String? = null,
    val message: String? = null,
    val data: T? = null
) {
    /**
     * message takes priority over msg. The default text is used only when both are null, not when
     * they are blank.
     */
    val displayMessage: String
        get() = (message ?: msg ?: "请求失败").accountStatusWording()

    val isSuccess: Boolean
        get() = code == 200
}
