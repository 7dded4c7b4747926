/*
 * Lazily builds one shared Retrofit instance for BASE_URL that converts request and response
 * bodies as scalar values such as strings and primitives. Requests go through an OkHttp client
 * with fixed timeouts and AddHeaderInterceptor. Callers reach it through client, and later reads
 * reuse the cached instance.
 */
package com.pritario.app.retrofit

import android.util.Log
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit

object ApiClient {

    private var retrofit: Retrofit? = null
    private val retrofit_fb: Retrofit? = null

    internal var DEBUG_URL = "https://pms.example/index.php/api/"
    internal var BASE_URL = "https://pms.example/index.php/api/"
    internal var header: MutableMap<String, String> = HashMap()

    val client: Retrofit?
        get() {
            // Builds only while no instance is cached. If building throws IOException, the stack
            // trace is printed, null is returned, and the next read tries again.
            if (retrofit == null) {
                try {
                        retrofit = Retrofit.Builder()
                            .baseUrl(getBaseUrl())
                            .addConverterFactory(ScalarsConverterFactory.create())
                            .client(get_HTTPClient(header))
                            .build()

                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            return retrofit
        }

    fun getBaseUrl(): String {
        val url = BASE_URL
        Log.i("", "ApiClient getBaseUrl url $url")
        return url
    }

    @Throws(IOException::class)
    private fun get_HTTPClient(headers: Map<String, String>): OkHttpClient {
        // Connect and read each wait up to 70 seconds, and writes up to 50 seconds.
        val client = OkHttpClient.Builder()
            .connectTimeout(70, TimeUnit.SECONDS)
            .readTimeout(70, TimeUnit.SECONDS)
            .writeTimeout(50, TimeUnit.SECONDS)

        return client.addInterceptor(AddHeaderInterceptor()).build()
    }
}
