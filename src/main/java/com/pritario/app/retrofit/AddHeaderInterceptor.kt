/*
 * addHeader appends, so a name already on the request gets a second value; the map is read on
 * every request, so changes to it apply to later calls.
 */
package com.pritario.app.retrofit

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds every entry of ApiClient.header to each request.
 */
class AddHeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        for ((name, value) in ApiClient.header) builder.addHeader(name, value)
        return chain.proceed(builder.build())
    }
}
