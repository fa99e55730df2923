package com.zalbera.exercise.objects

import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/**
 * A synchronous OkHttp GET: setGet names the address, run() fetches it on the calling thread and
 * keeps the text in body. A status other than 2xx throws IOException.
 */
class Http {
    private var request: Request? = null
    var body: String? = null

    fun setGet(url: String): Http {
        request = Request.Builder().url(url).get().build()
        return this
    }

    fun run() {
        OkHttpClient().newCall(request!!).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code()} ${response.request().url()}")
            body = response.body()?.string()
        }
    }
}
