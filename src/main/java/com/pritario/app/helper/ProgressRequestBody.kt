package com.pritario.app.helper

import java.io.File
import java.io.FileInputStream
import java.io.IOException

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Streams the file in chunks, reporting the percentage sent after each one.
 */
class ProgressRequestBody(private val mFile: File, private val mListener: UploadCallbacks) : RequestBody() {

    interface UploadCallbacks {
        fun onProgressUpdate(percentage: Int)
        fun onError()
    }

    override fun contentType(): MediaType? = MediaType.parse("image/*")

    override fun contentLength(): Long = mFile.length()

    override fun writeTo(sink: BufferedSink) {
        val fileLength = mFile.length()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var uploaded = 0L
        try {
            FileInputStream(mFile).use { input ->
                var read = input.read(buffer)
                while (read != -1) {
                    sink.write(buffer, 0, read)
                    uploaded += read
                    // The percentage uses the length measured before the loop: a 10000-byte file
                    // read in 8192-byte chunks reports 81, then 100. An empty file never enters
                    // the loop, so nothing is reported.
                    mListener.onProgressUpdate((100 * uploaded / fileLength).toInt())
                    read = input.read(buffer)
                }
            }
        } catch (e: IOException) {
            // The listener is told first, and the exception is then rethrown so OkHttp still fails
            // the call.
            mListener.onError()
            throw e
        }
    }
}
