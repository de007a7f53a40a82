package com.telbenex.im.data.repository

import com.google.gson.JsonObject

/**
 * 依次从 video、videoUrl、video_url 字段读取视频地址；
 * 取第一个去除首尾空白后非空的字符串，都没有时返回 null。
 */
internal fun JsonObject.momentVideoUrl(): String? =
    sequenceOf("video", "videoUrl", "video_url").mapNotNull { key ->
        get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString?.trim()?.takeIf { it.isNotEmpty() }
    }.firstOrNull()
