/*
 * Holds one operation's title, label and fractional progress value.
 */
package com.telbenex.im.feature.profile

data class OperationProgress(
    val title: String,
    val label: String,
    val progress: Float
)
