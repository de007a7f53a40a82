/*
 * Names the two kinds of locally cached content: images and files.
 */
package com.telbenex.im.data.repository

enum class LocalCacheCategory { IMAGES, FILES }
