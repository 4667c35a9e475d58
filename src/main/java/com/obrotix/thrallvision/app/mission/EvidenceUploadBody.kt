/*
 * Sends an in-memory byte array as an OkHttp request body in 64 KiB writes and reports progress as
 * a whole percentage, calling the callback only when that percentage changes.
 */
package com.obrotix.thrallvision.app.mission

import java.io.IOException

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.BufferedSink

class EvidenceUploadBody(
    private val bytes: ByteArray,
    private val mime: MediaType,
    private val progress: (Int) -> Unit
) : RequestBody() {
    override fun contentType() = mime

    override fun contentLength() = bytes.size.toLong()

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        var offset = 0
        var lastPercent = -1
        // An empty array writes nothing and never calls progress, so there is no division by zero.
        while (offset < bytes.size) {
            val count = minOf(64 * 1024, bytes.size - offset)
            sink.write(bytes, offset, count)
            offset += count
            // Long math avoids Int overflow above about 21 MB. For example, 100,000 bytes after
            // the first 65,536-byte write gives 65.
            val percent = (offset.toLong() * 100L / bytes.size).toInt()
            if (percent != lastPercent) {
                lastPercent = percent
                progress(percent)
            }
        }
    }
}
