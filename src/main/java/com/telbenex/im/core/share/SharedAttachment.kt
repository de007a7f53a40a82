/*
 * One copied share file: its URI, display name and MIME type.
 */
package com.telbenex.im.core.share

import android.net.Uri

data class SharedAttachment(val uri: Uri, val name: String, val mimeType: String)
