/*
 * Upload target, temporary credentials and chunking settings; as a plain class it gets no
 * generated equals or toString, and partSize defaults to 4 * 1024 * 1024 = 4,194,304 bytes,
 * parallelism to 4.
 */
package com.telbenex.im.core.network

class OssUploadGrant(
    val taskId: String,
    val bucket: String,
    val objectKey: String,
    val endpoint: String,
    val region: String,
    val accessKeyId: String,
    val accessKeySecret: String,
    val securityToken: String,
    val expiration: String,
    val partSize: Long = 4 * 1024 * 1024L,
    val parallelism: Int = 4
)
