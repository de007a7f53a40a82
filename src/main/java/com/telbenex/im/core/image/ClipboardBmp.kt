/*
 * Rewrites the pixel data offset of an uncompressed 24-bit BMP from 14 to 54 when every other
 * header field agrees, and returns null otherwise. The byte-array overload screens size and
 * signature, then runs the streaming overload. That overload peeks the 54 header bytes without
 * consuming them and reads the source only after all checks pass.
 */
package com.telbenex.im.core.image

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import okio.Buffer
import okio.BufferedSource

/**
 * Repairs clipboard 24-bit BMPs whose pixel data offset points right after the file header,
 * rewriting it to the standard offset after the info header.
 */
object ClipboardBmp {
    /**
     * Caps both the input size and the computed file size at 24 MiB.
     */
    private const val MAX_FILE_SIZE = 24L * 1024 * 1024
    private const val FILE_HEADER_SIZE = 14
    private const val INFO_HEADER_SIZE = 40
    private const val PIXEL_OFFSET = FILE_HEADER_SIZE + INFO_HEADER_SIZE

    fun repair(bytes: ByteArray): ByteArray? {
        if (bytes.size < PIXEL_OFFSET ||
            bytes.size > MAX_FILE_SIZE ||
            bytes[0] != 'B'.code.toByte() ||
            bytes[1] != 'M'.code.toByte()
        ) {
            return null
        }
        return repair(Buffer().write(bytes))?.readByteArray()
    }

    fun repair(source: BufferedSource): Buffer? {
        val header = source.peek().use { peek ->
            if (!peek.request(2) || peek.readByte() != 'B'.code.toByte() || peek.readByte() != 'M'.code.toByte()) {
                return null
            }
            // Needs the remaining 52 bytes of both headers; a shorter stream returns null.
            if (!peek.request((FILE_HEADER_SIZE + INFO_HEADER_SIZE - 2).toLong())) return null
            ByteBuffer.wrap(byteArrayOf('B'.code.toByte(), 'M'.code.toByte()) + peek.readByteArray((FILE_HEADER_SIZE + INFO_HEADER_SIZE - 2).toLong()))
                .order(ByteOrder.LITTLE_ENDIAN)
        }
        // Only the broken variant whose data offset equals the file header size is repaired.
        if (header.getInt(10) != FILE_HEADER_SIZE ||
            header.getInt(FILE_HEADER_SIZE) != INFO_HEADER_SIZE ||
            header.getShort(26).toInt() != 1 ||
            header.getShort(28).toInt() != 24 ||
            header.getInt(30) != 0 ||
            header.getInt(46) != 0
        ) {
            return null
        }
        val width = header.getInt(18).toLong()
        val height = abs(header.getInt(22).toLong())
        if (width !in 1..8192 || height !in 1..8192) return null
        // Rows are padded to a multiple of 4 bytes. Width 5 gives 15 bytes, rounded up to 16, so a
        // 5x2 image has 32 pixel bytes and a file size of 86.
        val rowSize = (width * 3 + 3) / 4 * 4
        val pixelSize = rowSize * height
        val fileSize = PIXEL_OFFSET + pixelSize
        if (fileSize > MAX_FILE_SIZE || header.getInt(2).toLong() != fileSize) return null
        val imageSize = header.getInt(34).toLong()
        if (imageSize != 0L && imageSize != pixelSize) return null
        // The source must hold exactly fileSize bytes, so trailing data is rejected as well.
        if (!source.request(fileSize) || source.request(fileSize + 1)) return null
        header.putInt(10, PIXEL_OFFSET)
        // Skips the original 54 header bytes and copies the pixel rows unchanged behind the
        // patched header.
        return Buffer().write(header.array()).also { normalized ->
            source.skip(PIXEL_OFFSET.toLong())
            normalized.write(source, pixelSize)
        }
    }
}
