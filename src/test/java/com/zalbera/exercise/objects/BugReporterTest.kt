/*
 * Tests crash reporting. A report that fails to upload is kept in the cache folder as the MD5 of
 * its text plus ".crash". A later flush sends it once the WebDAV server is up, and after that new
 * reports upload directly.
 */
package com.zalbera.exercise.objects

import com.zalbera.exercise.TestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Server
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BugReporterTest {
    @get:Rule
    val folder = TemporaryFolder()
    private var server: Server? = null

    @After
    fun tearDown() {
        // Stops the server so that a later test can bind the same fixed port.
        server?.stop()
    }

    @Test
    fun failedUploadIsKeptAndSentByALaterFlush() {
        // The server maps each request's host to a subfolder of its root, so uploads to the WebDAV
        // path land under this folder.
        val dav = File(folder.root, "dav.jianguoyun.com/dav").apply { mkdirs() }
        // With the server down, the upload fails and the report is kept.
        val report = "crash: 题库损坏"
        BugReporter(TestSupport.app).report(report).upload()
        val kept = File(TestSupport.app.cacheDir, MD5Utils.md5(report) + ".crash")
        assertEquals(report, kept.readText())

        server = Server(folder.root, "reporter@mail.example:YOUR_PASSWORD").start()
        BugReporter(TestSupport.app).flush()
        assertEquals(report, File(dav, "${TestSupport.app.packageName}/${MD5Utils.md5(report)}.crash").readText())

        val next = "crash: 2"
        BugReporter(TestSupport.app).report(next).upload()
        assertTrue(File(dav, "${TestSupport.app.packageName}/${MD5Utils.md5(next)}.crash").exists())
    }
}
