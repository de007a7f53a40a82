/*
 * Passes the video URL on to loadMomentVideoCover. A null context throws NullPointerException.
 */
package com.telbenex.im.feature.moments

import android.content.Context
import android.graphics.Bitmap

internal suspend fun momentVideoCover(
    context: Context?,
    videoUrl: String,
): Bitmap? = loadMomentVideoCover(context!!, videoUrl)
