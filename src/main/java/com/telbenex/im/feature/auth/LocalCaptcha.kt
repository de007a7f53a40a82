/*
 * Holds two addends and derives their sum and a question label.
 */
package com.telbenex.im.feature.auth

internal data class LocalCaptcha(val left: Int, val right: Int) {
    val answer: Int get() = left + right
    val label: String get() = "$left + $right = ?"
}
