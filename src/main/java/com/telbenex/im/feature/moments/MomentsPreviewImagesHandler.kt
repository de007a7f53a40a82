/*
 * Stores the tapped image list and starting index in shared state to open an image preview; the
 * index is not checked against the list.
 */
package com.telbenex.im.feature.moments

internal class MomentsPreviewImagesHandler(
    private val previewImages: androidx.compose.runtime.MutableState<List<String>>,
    private val previewImageIndex: androidx.compose.runtime.MutableState<Int>
) : (List<String>, Int) -> Unit {
    override fun invoke(images: List<String>, index: Int) {
        previewImages.value = images
        previewImageIndex.value = index
    }
}
