/*
 * Uploads complaint media from a URI string and returns the result string, throwing on upload
 * failure.
 */
package com.telbenex.im.core.di

import android.net.Uri

suspend fun uploadComplaintMedia(uriString: String): String =
    AppContainer.uploadRepository.uploadMedia(AppContainer.appContext, Uri.parse(uriString), "complaint").getOrThrow()
