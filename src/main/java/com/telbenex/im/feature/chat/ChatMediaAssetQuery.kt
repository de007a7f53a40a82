/*
 * Delegates straight to queryMediaAssets to load local media assets of the given chat media type.
 */
package com.telbenex.im.feature.chat

import android.content.Context
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.queryChatMediaAssets(
    context: Context,
    type: ChatMediaType,
): List<LocalMediaAsset> = queryMediaAssets(context, type)
