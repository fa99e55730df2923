/*
 * Collects crash text and uploads it over WebDAV through OkHttpSardine. Failed uploads are kept as
 * .crash files in the app cache for a later retry. report() appends to a shared buffer, flush()
 * walks the cache and uploads each .crash file together with that buffer, and upload() sends the
 * buffer as it stands. Each upload goes into a directory named after the package, in a file named
 * by the MD5 of the text.
 */
package com.zalbera.exercise.objects

import android.content.Context

import com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.StringReader
import java.io.StringWriter

class BugReporter(private val context: Context) {
    private val email = "reporter@mail.example"
    private val password = "YOUR_PASSWORD"
    private val server = "https://dav.jianguoyun.com/dav/"

    /**
     * Shared by report, flush and upload. flush replaces it after each file, but upload reads it
     * without clearing it.
     */
    private var stringBuilder = StringBuilder()
    /**
     * Filled by findBackupFile and cleared at the end of flush, so a file is not listed twice.
     */
    private val fileList = ArrayList<File>()

    fun report(message: String):BugReporter{
        stringBuilder.append(message)
        return this
    }

    /**
     * Each cached .crash file is uploaded separately, and the buffer is reset after each one. Text
     * from report() goes out together with the first file found. A file that can't be read is
     * left; one that was read is removed, and upload() keeps it again if it fails.
     */
    fun flush() {
        findBackupFile()
        for (file in fileList) {
            stringBuilder.append(file2String(file) ?: continue)
            file.delete()
            upload()
            stringBuilder = StringBuilder()
        }
        fileList.clear()
    }

    fun upload() {
        // An empty buffer sends nothing and caches nothing.
        if (stringBuilder.isEmpty()) return
        val sardine = OkHttpSardine().apply {
            setCredentials(email, password)
        }
        // The same text always gives the same hash, so the check below skips an upload that
        // already exists on the server.
        val md5 = MD5Utils.md5(stringBuilder.toString())
        try {
            // Creates the per-package directory on first use.
            if (!sardine.exists("$server/${context.packageName}/")) {
                sardine.createDirectory("$server/${context.packageName}/")
            }
            if (!sardine.exists("$server/${context.packageName}/$md5.crash")) {
                sardine.put("$server/${context.packageName}/$md5.crash",
                    stringBuilder.toString().toByteArray())
            }
        } catch (e: Exception) {
            // Keep the report in the cache dir so a later flush can retry it
            string2File(stringBuilder.toString(), context.cacheDir.path + "/$md5.crash")
        }
    }

    /**
     * Copies the text in 1024-char chunks and returns false on an IOException, which upload
     * ignores.
     */
    private fun string2File(res: String, filePath: String): Boolean {
        var flag = true
        try {
            val bufferedReader = BufferedReader(StringReader(res))
            BufferedWriter(FileWriter(File(filePath))).use { bufferedWriter ->
                val buf = CharArray(1024)
                var len: Int = bufferedReader.read(buf)
                while (len != -1) {
                    bufferedWriter.write(buf, 0, len)
                    len = bufferedReader.read(buf)
                }
                bufferedWriter.flush()
            }
            bufferedReader.close()
        } catch (e: IOException) {
            e.printStackTrace()
            flag = false
        }
        return flag
    }

    /**
     * Reads the whole file with the platform default charset. It returns null on any exception,
     * which makes flush skip that file.
     */
    private fun file2String(file: File): String? {
        val writer = StringWriter()
        return try {
            val reader = InputStreamReader(FileInputStream(file))
            reader.use {
                val cs = CharArray(8192)
                var current: Int = reader.read(cs)
                while (current != -1) {
                    writer.write(cs, 0, current)
                    current = reader.read(cs)
                }
            }
            writer.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Recurses through every subdirectory of the cache dir and skips a directory whose listing is
     * null. The suffix match ignores case, so ".CRASH" also counts.
     */
    private fun findBackupFile(file: File = context.cacheDir) {
        if (file.isDirectory) {
            file.listFiles()?.let { fileArray ->
                fileArray.forEach { eachFile ->
                    findBackupFile(file = eachFile)
                }
            }
        } else {
            if (file.name.endsWith(".crash", true)) {
                fileList.add(file)
            }
        }
    }
}
