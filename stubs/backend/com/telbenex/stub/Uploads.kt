// Stand-in for the Telbenex backend server (see StubBackend): uploads. The upload/oss task routes hand out
// short-lived STS-style credentials for one object key; the OSS object endpoint takes PutObject and the
// multipart calls with the XML and CRC64 headers the SDK reads, keeps the bytes and serves them back at the
// URL complete returns. The grant names https://localhost:PORT, this same server: the Aliyun OSS SDK refuses
// an https IP endpoint, and addresses any other non-OSS host as a bucket's own domain (https://host/key).
// upload/direct takes a multipart form instead.
package com.telbenex.stub

import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap
import java.util.UUID
import javax.xml.parsers.DocumentBuilderFactory
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

internal class StubObject(val bytes: ByteArray, val contentType: String)

internal class UploadTask(val id: String, val owner: Long, val requestId: String, val key: String, val size: Long) {
    var done = false
    var aborted = false
}

private class Credential(val taskId: String, val expiresAt: Long)

private class MultipartUpload(val key: String, val contentType: String) {
    val parts = TreeMap<Int, ByteArray>()
}

internal class Uploads(private val backend: StubBackend) {
    private val objects = HashMap<String, StubObject>()
    private val tasks = HashMap<String, UploadTask>()
    /** security token → the task it may write to. */
    private val credentials = HashMap<String, Credential>()
    private val multiparts = HashMap<String, MultipartUpload>()

    private fun id() = UUID.randomUUID().toString().replace("-", "")

    private val endpoint get() = "https://localhost:${backend.port}"

    fun url(key: String) = "$endpoint/$key"

    fun stored(key: String): StubObject? = objects[key]

    fun store(key: String, bytes: ByteArray, contentType: String): String {
        objects[key] = StubObject(bytes, contentType)
        return url(key)
    }

    /** e.g. image/10001/20250101/3f…e1.jpg: the type, the owner, the day, and the file's own extension. */
    private fun objectKey(type: String, owner: Long, filename: String): String {
        val ext = filename.substringAfterLast('.', "").lowercase().filter { it in 'a'..'z' || it in '0'..'9' }.take(8)
        val day = SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(Date())
        return "$type/$owner/$day/${id()}" + if (ext.isEmpty()) "" else ".$ext"
    }

    /** Fresh credentials for the task, good for 15 minutes, in the shape of the app's OssUploadGrant. */
    private fun grant(task: UploadTask): Map<String, Any> {
        val token = id() + id()
        val expiresAt = now() + 15 * 60_000L
        credentials[token] = Credential(task.id, expiresAt)
        return mapOf(
            "taskId" to task.id,
            "bucket" to BUCKET,
            "objectKey" to task.key,
            "endpoint" to endpoint,
            "region" to "local",
            "accessKeyId" to "STS.${id().take(20)}",
            "accessKeySecret" to id(),
            "securityToken" to token,
            "expiration" to SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(expiresAt)),
            "partSize" to 4L * 1024 * 1024,
            "parallelism" to 4,
        )
    }

    private fun task(call: Call): UploadTask =
        tasks[call.param("taskId")]?.takeIf { it.owner == call.uid } ?: refuse(404, "上传任务不存在")

    private fun end(task: UploadTask) {
        credentials.values.removeAll { it.taskId == task.id }
        multiparts.values.removeAll { it.key == task.key }
    }

    init {
        with(backend) {
            route("POST", "upload/oss/init") { call ->
                val body = call.json
                val type = body.str("type").orEmpty()
                if (type !in TYPES) refuse(400, "不支持的上传类型")
                val size = body.lng("size")
                if (size <= 0L) refuse(400, "文件为空")
                if (size > MAX_SIZE) refuse(400, "文件过大")
                val requestId = body.str("requestId").orEmpty()
                // The same requestId from the same account is the same task (a retried init).
                val task = tasks.values.firstOrNull { requestId.isNotEmpty() && it.owner == call.uid && it.requestId == requestId }
                    ?: UploadTask(id(), call.uid, requestId, objectKey(type, call.uid, body.str("filename").orEmpty()), size)
                        .also { tasks[it.id] = it }
                if (task.done || task.aborted) refuse(400, "上传任务已结束")
                grant(task)
            }
            route("POST", "upload/oss/{taskId}/credentials") { call ->
                val task = task(call)
                if (task.done || task.aborted) refuse(400, "上传任务已结束")
                grant(task)
            }
            route("POST", "upload/oss/{taskId}/complete") { call ->
                val task = task(call)
                if (task.aborted) refuse(400, "上传任务已取消")
                val stored = objects[task.key] ?: refuse(400, "文件尚未上传完成")
                if (stored.bytes.size.toLong() != task.size) refuse(400, "文件大小不一致，请重新上传")
                task.done = true
                end(task)
                mapOf("success" to true, "url" to url(task.key))
            }
            route("POST", "upload/oss/{taskId}/abort") { call ->
                val task = task(call)
                if (!task.done) {
                    task.aborted = true
                    objects.remove(task.key)
                    end(task)
                }
                "已取消上传"
            }
            route("POST", "upload/direct") { call ->
                val file = call.parts.firstOrNull { it.filename != null } ?: refuse(400, "请选择文件")
                val filename = file.filename.orEmpty()
                val bytes = file.bytes
                val type = call.parts.firstOrNull { it.name == "type" }?.bytes?.decodeToString()?.trim().orEmpty()
                if (type !in TYPES) refuse(400, "不支持的上传类型")
                if (bytes.isEmpty()) refuse(400, "文件为空")
                val url = store(objectKey(type, call.uid, filename), bytes, file.contentType)
                mapOf("url" to url, "filename" to filename, "size" to bytes.size, "type" to type)
            }
        }
    }

    /** The OSS object endpoint: reads are public, writes need a live credential for that very key. */
    fun objectRequest(request: RecordedRequest, key: String): MockResponse {
        val method = request.method.orEmpty()
        if (method == "GET") {
            val stored = objects[key] ?: return ossError(404, "NoSuchKey", "The specified key does not exist.")
            // The Range header is ignored and the whole object is always sent with status 200,
            // while OSS answers a range GET with 206 and only the requested bytes.
            return MockResponse()
                .setHeader("Content-Type", stored.contentType)
                .setHeader("ETag", "\"${md5(stored.bytes)}\"")
                .setBody(Buffer().write(stored.bytes))
        }
        // Only the security token is checked: the request signature made with accessKeyId and
        // accessKeySecret is never verified, unlike OSS, which refuses a request whose signature
        // does not match.
        val credential = credentials[request.getHeader("x-oss-security-token")]
            ?: return ossError(403, "InvalidSecurityToken", "The security token you provided is invalid.")
        if (credential.expiresAt < now()) return ossError(403, "SecurityTokenExpired", "The security token you provided has expired.")
        val task = tasks[credential.taskId]
        if (task == null || task.key != key || task.done || task.aborted) {
            return ossError(403, "AccessDenied", "You have no right to access this object.")
        }
        val query = request.requestUrl!!
        val uploadId = query.queryParameter("uploadId")
        val body = request.body.clone().readByteArray()
        val contentType = request.getHeader("Content-Type") ?: "application/octet-stream"
        // Only PutObject and the multipart calls are handled; HEAD and DELETE without an uploadId
        // get 405 in this stub, while OSS answers them as HeadObject and DeleteObject.
        return when {
            method == "POST" && "uploads" in query.queryParameterNames -> {
                val id = id()
                multiparts[id] = MultipartUpload(key, contentType)
                xml(
                    "<InitiateMultipartUploadResult><Bucket>$BUCKET</Bucket><Key>$key</Key>" +
                        "<UploadId>$id</UploadId></InitiateMultipartUploadResult>",
                )
            }
            method == "PUT" && uploadId != null -> {
                val upload = multiparts[uploadId]?.takeIf { it.key == key } ?: return noSuchUpload()
                val number = query.queryParameter("partNumber")?.toIntOrNull()?.takeIf { it in 1..10_000 }
                    ?: return ossError(400, "InvalidArgument", "Part number must be an integer between 1 and 10000.")
                upload.parts[number] = body
                written(body)
            }
            method == "POST" && uploadId != null -> {
                val upload = multiparts[uploadId]?.takeIf { it.key == key } ?: return noSuchUpload()
                val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ByteArrayInputStream(body))
                val listed = document.getElementsByTagName("Part").let { nodes ->
                    (0 until nodes.length).map { i ->
                        val part = nodes.item(i) as org.w3c.dom.Element
                        fun text(tag: String) = part.getElementsByTagName(tag).item(0)?.textContent?.trim().orEmpty()
                        text("PartNumber").toIntOrNull() to text("ETag").trim('"')
                    }
                }
                // Each listed part must be one this upload holds, with its ETag, in ascending order.
                if (listed.isEmpty() || listed.map { it.first } != listed.mapNotNull { it.first }.sorted().distinct() ||
                    listed.any { (number, etag) -> upload.parts[number]?.let(::md5) != etag }
                ) {
                    return ossError(400, "InvalidPart", "One or more of the specified parts could not be found or the specified entity tag might not have matched the part's entity tag.")
                }
                // Non-final parts of any size are joined here, while OSS refuses to complete an
                // upload whose parts other than the last are under 100 KB, answering
                // EntityTooSmall.
                val bytes = listed.fold(Buffer()) { out, (number, _) -> out.write(upload.parts.getValue(number!!)) }.readByteArray()
                multiparts.remove(uploadId)
                objects[key] = StubObject(bytes, upload.contentType)
                // The ETag here is the MD5 of the whole joined object, while OSS gives an object
                // made by multipart upload an ETag that is not the MD5 of its content.
                xml(
                    "<CompleteMultipartUploadResult><Location>${url(key)}</Location><Bucket>$BUCKET</Bucket>" +
                        "<Key>$key</Key><ETag>\"${md5(bytes)}\"</ETag></CompleteMultipartUploadResult>",
                ).setHeader("x-oss-hash-crc64ecma", java.lang.Long.toUnsignedString(crc64(bytes)))
            }
            method == "DELETE" && uploadId != null -> {
                multiparts.remove(uploadId) ?: return noSuchUpload()
                MockResponse().setResponseCode(204).setHeader("x-oss-request-id", id())
            }
            method == "PUT" -> {
                objects[key] = StubObject(body, contentType)
                written(body)
            }
            else -> ossError(405, "MethodNotAllowed", "The specified method is not allowed against this resource.")
        }
    }

    /** A stored object or part: its ETag and CRC64, which the SDK compares with its own. */
    private fun written(bytes: ByteArray) = MockResponse()
        .setHeader("x-oss-request-id", id())
        .setHeader("ETag", "\"${md5(bytes)}\"")
        .setHeader("x-oss-hash-crc64ecma", java.lang.Long.toUnsignedString(crc64(bytes)))

    private fun xml(body: String) = MockResponse()
        .setHeader("Content-Type", "application/xml")
        .setHeader("x-oss-request-id", id())
        .setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n$body")

    private fun noSuchUpload() = ossError(404, "NoSuchUpload", "The specified upload does not exist.")

    private fun ossError(status: Int, code: String, message: String): MockResponse {
        val requestId = id()
        return xml(
            "<Error><Code>$code</Code><Message>$message</Message><RequestId>$requestId</RequestId>" +
                "<HostId>127.0.0.1</HostId></Error>",
        ).setResponseCode(status).setHeader("x-oss-request-id", requestId)
    }

    companion object {
        const val BUCKET = "telbenex-media"
        /** The types the app's uploader sends (OssDirectUploader.uploadType). */
        private val TYPES = setOf("image", "video", "voice", "file", "avatar", "complaint", "moment")
        private const val MAX_SIZE = 1L shl 30

        private fun md5(bytes: ByteArray) =
            MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02X".format(it) }

        /** CRC-64/ECMA-182 as OSS computes it (reflected, all-ones initial value and final xor). */
        private val table = LongArray(256) { n ->
            (0 until 8).fold(n.toLong()) { c, _ -> if (c and 1L != 0L) (c ushr 1) xor 0xC96C5795D7870F42UL.toLong() else c ushr 1 }
        }

        fun crc64(bytes: ByteArray): Long =
            bytes.fold(-1L) { c, b -> table[((c xor b.toLong()) and 0xFF).toInt()] xor (c ushr 8) }.inv()
    }
}
