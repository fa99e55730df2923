// Stand-in for sardine-android's OkHttpSardine, which no registry here serves: the WebDAV calls
// BugReporter makes (PROPFIND for exists, MKCOL, PUT), over OkHttp with Basic credentials.
package com.thegrizzlylabs.sardineandroid.impl

import okhttp3.Credentials
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.IOException

class OkHttpSardine {
    private val client = OkHttpClient()
    private var credentials: String? = null

    fun setCredentials(username: String, password: String) {
        credentials = Credentials.basic(username, password)
    }

    /**
     * True on 2xx, false on 404; any other status throws.
     */
    fun exists(url: String): Boolean {
        val code = execute(url, "PROPFIND", RequestBody.create(MediaType.parse("text/xml"), ""), "Depth" to "0")
        if (code == 404) return false
        check(url, code)
        return true
    }

    fun createDirectory(url: String) = check(url, execute(url, "MKCOL", null))

    fun put(url: String, data: ByteArray) =
        check(url, execute(url, "PUT", RequestBody.create(MediaType.parse("application/octet-stream"), data)))

    private fun execute(url: String, method: String, body: RequestBody?, vararg headers: Pair<String, String>): Int {
        val builder = Request.Builder().url(url).method(method, body)
        credentials?.let { builder.header("Authorization", it) }
        headers.forEach { builder.header(it.first, it.second) }
        return client.newCall(builder.build()).execute().use { it.code() }
    }

    private fun check(url: String, code: Int) {
        if (code !in 200..299) throw IOException("$code for $url")
    }
}
