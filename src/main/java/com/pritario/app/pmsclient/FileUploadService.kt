/*
 * Uploads one file per incoming intent on the IntentService worker thread and announces the
 * outcome by broadcast. The file is sent as a multipart "profile_image" part together with the
 * stored user id, and the service waits for the response synchronously. A JSON status of "true"
 * stores the returned image_url in preferences and broadcasts success with that URL. Every other
 * outcome, including a caught exception, broadcasts failure with an empty path. Receivers match
 * the NOTIFICATION action and read the FILEPATH and RESULT extras.
 */
package com.pritario.app.pmsclient

import android.app.Activity
import android.app.IntentService
import android.content.Intent
import android.util.Log
import android.widget.Toast

import com.pritario.app.helper.AppPreferences
import com.pritario.app.helper.Preference_Constants
import com.pritario.app.helper.ProgressRequestBody
import com.pritario.app.retrofit.ApiClient
import com.pritario.app.retrofit.ApiInterface

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONObject

class FileUploadService : IntentService("FileUploadService"), ProgressRequestBody.UploadCallbacks {
    private var result = Activity.RESULT_CANCELED
    override fun onCreate() {
        Log.v(LOG_TAG, "onCreate")
        super.onCreate()
    }

    /**
     * Built when the service instance is created, so ApiClient.client must already be non-null at
     * that point.
     */
    internal var apiService = ApiClient.client!!.create(ApiInterface::class.java)
    override fun onHandleIntent(intent: Intent?) {
        Log.v(LOG_TAG, "onHandleIntent")

        // These lines run before the try block, so a null intent or a missing extra throws here
        // and no broadcast is sent.
        val fileUrl = intent!!.getStringExtra(FILEPATH)
        val filename = File(fileUrl).name
        val id = AppPreferences.getStringFromStore(Preference_Constants.PREF_KEY_USER_ID)
        // ProgressRequestBody receives this service as its UploadCallbacks, so progress and errors
        // arrive at onProgressUpdate and onError below.
        val filePart = MultipartBody.Part.createFormData("profile_image", filename, ProgressRequestBody(File(fileUrl), this@FileUploadService))

        val fileId = RequestBody.create(MediaType.parse("multipart/form-data"), id)

        val call = apiService.fileupload(filePart, fileId)
        try {
            val response = call.execute()
            if (response.isSuccessful) {

                Log.e("response", "->" + response.body()!!.toString())
                // The body's toString output is parsed as JSON; a parse error falls to the catch
                // block and reports failure.
                val jsonResponse = response.body()!!.toString()

                Log.e("jsonResponse", "Upload" + jsonResponse)
                val responseObject = JSONObject(jsonResponse)
                var status = ""
                var resultObject: JSONObject? = null
                if (responseObject.has("status")) {
                    status = responseObject.getString("status")
                }
                if (responseObject.has("result")) {
                    resultObject = responseObject.getJSONObject("result")
                }
                Log.e("resultObject", "->" + resultObject)
                // A missing status stays empty and counts as failure, while a present status with
                // no image_url still succeeds with an empty URL.
                if (status.equals("true", ignoreCase = true)) {

                    var uploadedUrl = ""
                    if (resultObject != null) {
                        if (resultObject.has("image_url"))
                            uploadedUrl = resultObject.getString("image_url")
                    }

                    AppPreferences.putStringIntoStore(Preference_Constants.PREF_KEY_USER_UPLOADEDPATH, uploadedUrl)
                    publishResults(uploadedUrl, "success")
                } else {

                    // Only a response with a status other than "true" shows a toast; HTTP errors
                    // and exceptions just broadcast.
                    Toast.makeText(applicationContext, "ErrorUploaded", Toast.LENGTH_LONG).show()
                    publishResults("", "failure")
                }
            } else {
                Log.e("response", "->response isSuccesful false " + response.code())
                publishResults("", "failure")
            }
        } catch (e: Exception) {
            Log.e("exception", "->" + e)
            publishResults("", "failure")
        }

        Log.v(LOG_TAG, "onHandleIntent END")
    }

    override fun onProgressUpdate(percentage: Int) {


    }

    override fun onError() {

    }

    // Broadcast the upload result: "success" with the uploaded URL, or "failure" with "".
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
        private var LOG_TAG = "FileUploadService"
        var URL = "urlpath"
            private set
        var FILENAME = "filename"
            private set
        var FILEPATH = "filepath"
            private set
        var RESULT = "result"
            private set
        var NOTIFICATION = "SuccessCall"
            private set
    }
}
