/*
 * Pairs a recorded audio file with its length in whole seconds.
 */
package com.telbenex.im.feature.chat

import java.io.File

data class RecordedVoice(
    val file: File,
    val durationSeconds: Int
)
