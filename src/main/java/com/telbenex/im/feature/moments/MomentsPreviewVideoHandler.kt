/*
 * Records the tapped video URL in the shared previewVideoUrl state when invoked.
 */
package com.telbenex.im.feature.moments

internal class MomentsPreviewVideoHandler(
    private val previewVideoUrl: androidx.compose.runtime.MutableState<String?>
) : (String) -> Unit {
    override fun invoke(url: String) {
        previewVideoUrl.value = url
    }
}
