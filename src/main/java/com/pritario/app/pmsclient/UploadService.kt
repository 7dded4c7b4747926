/*
 * Background service that, for each queued intent, takes the string extra "bytedata", turns it
 * into bytes and wraps them as a multipart form part named "file" with a wildcard content type. A
 * Retrofit ApiInterface is created once per service instance from the shared ApiClient.
 * publishResults broadcasts a path and a result under the NOTIFICATION action, using the
 * companion's extra keys.
 */
package com.pritario.app.pmsclient

import android.app.IntentService
import android.content.Intent
import android.util.Log
import com.pritario.app.helper.ProgressRequestBody
import com.pritario.app.retrofit.ApiClient
import com.pritario.app.retrofit.ApiInterface
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class UploadService : IntentService("FileUploadService"), ProgressRequestBody.UploadCallbacks {

    internal var apiService: ApiInterface?
    private var result = 0

    init {
        // Runs at construction and throws if ApiClient.client is null, which happens when building
        // Retrofit failed with an IOException.
        apiService = ApiClient.client!!.create(ApiInterface::class.java)
    }

    override fun onCreate() {
        Log.v(LOG_TAG, "onCreate")
        super.onCreate()
    }

    override fun onHandleIntent(intent: Intent?) {
        Log.v(LOG_TAG, "onHandleIntent")

        val mediafile = intent!!.getStringExtra("bytedata")
        val contentType = MediaType.parse("*/*")
        // Kotlin's toByteArray encodes with UTF-8, so the part carries the string's UTF-8 bytes.
        val requestFile = mediafile.toByteArray()
        val fileToUpload = MultipartBody.Part.createFormData("file", "fileany",
                RequestBody.create(contentType,requestFile))

        Log.v(LOG_TAG, "onHandleIntent END")
    }

    override fun onError() {
    }

    override fun onProgressUpdate(percentage: Int) {
    }

    private fun publishResults(outputPath: String, result: String) {
        val intent = Intent(NOTIFICATION)
        intent.putExtra(FILEPATH, outputPath)
        intent.putExtra(RESULT, result)
        sendBroadcast(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.v(LOG_TAG, "In onDestroy")
    }

    companion object {
        private val LOG_TAG = "FileUploadService"
        val URL = "urlpath"
        val FILENAME = "filename"
        val FILEPATH = "filepath"
        val RESULT = "result"
        val NOTIFICATION = "SuccessFile"
    }
}
