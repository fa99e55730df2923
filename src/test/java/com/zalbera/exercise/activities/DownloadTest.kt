/*
 * Runs the download screens end to end in Robolectric against a local Server started on
 * folder.root, whose host/path layout mirrors the HTTPS URLs the app requests, as the URL asserted
 * in systemDownloadServiceCompletesTheSameDownload shows. Each test writes the files the server
 * should return, starts the server, then drives DownloadActivity, DownloadBgmActivity or
 * ComponentActivity by intent and waits on console lines with idleUntil. The tests then check
 * SharedPreferences, the files on disk or the started installer intents. Every test begins from
 * TestSupport.reset(), and tearDown stops whichever server a test started.
 */
package com.zalbera.exercise.activities

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.widget.ProgressBar
import com.zalbera.exercise.R
import com.zalbera.exercise.TestSupport
import com.zalbera.exercise.TestSupport.idleUntil
import com.zalbera.exercise.activities.settings.DownloadActivity
import com.zalbera.exercise.activities.settings.DownloadBgmActivity
import com.zalbera.exercise.manager.SettingManager
import com.zalbera.exercise.objects.Preferences
import com.zalbera.exercise.objects.Unities
import com.zalbera.exercise.view.AutoSplitTextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Server
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Null until a test starts one; tests that need no network, such as
     * unreachableIndexEndsInLoadFailed, leave it null so requests fail.
     */
    private var server: Server? = null
    private val dbs get() = File(folder.root, "files.example/p/Resources/d/Resources/git/raw/master/com.zalbera.exercise/DBS")

    @Before
    fun setUp() = TestSupport.reset()

    @After
    fun tearDown() {
        server?.stop()
    }

    /** The server's bank index with one bank, whose listed SHA-1 is right or not. */
    private fun serveBank(rightSha1: Boolean = true) {
        // Writes a bank with four judgement questions;
        // indexedBankIsDownloadedCheckedAndMadeCurrent later counts those four pages.
        val bank = TestSupport.writeBank(File(dbs, "law.db"), pd = 4)
        // With rightSha1 the listed value is the bank's own digest in upper case; otherwise a
        // fixed 40-character string is listed instead.
        val sha1 = if (rightSha1) Unities.getFileSha1(bank)!!.uppercase() else "0".repeat(40)
        File(dbs, "index_1.json").writeText(JSONArray().put(JSONObject(mapOf(
            "path" to "law.db", "name" to "法律题库", "vern" to "3", "auth" to "编者", "desc" to "四道判断题", "sha1" to sha1
        ))).toString())
        // The server starts only after every file is written, so the first request already sees
        // the complete tree.
        server = Server(folder.root, null).start()
    }

    /**
     * Opens the bank list, waits for the served entry, checks that its version, author and
     * description are shown, presses download, and returns the ComponentActivity that the list
     * starts for the actual transfer.
     */
    private fun downloadFromTheIndex(): ComponentActivity {
        val list = Robolectric.buildActivity(DownloadActivity::class.java, Intent().putExtra("ActivityName", "下载题库")).setup().get()
        idleUntil { TestSupport.texts(list.findViewById(R.id.list)).contains("法律题库") }
        assertTrue(TestSupport.texts(list.findViewById(R.id.list)).containsAll(listOf("3", "编者", "四道判断题")))
        list.findViewById<View>(R.id.download).performClick()
        // The download click starts the next activity asynchronously, so follow() is called only
        // once that intent has been recorded.
        idleUntil { shadowOf(list).peekNextStartedActivity() != null }
        return TestSupport.follow(list, ComponentActivity::class.java).get()
    }

    /**
     * Lines shown in the download console panel, read on each call so the idleUntil loops see new
     * output.
     */
    private fun console(activity: ComponentActivity) = TestSupport.texts(activity.findViewById(R.id.console_panel))

    @Test
    fun indexedBankIsDownloadedCheckedAndMadeCurrent() {
        serveBank()
        val component = downloadFromTheIndex()
        idleUntil { console(component).contains("检验SHA-1值: 通过") }
        // A passing SHA-1 check makes the downloaded file the workspace database and stores its
        // display name under the key "<path>.name".
        assertEquals("law.db", SettingManager.getValue(Preferences.USER_WORKSPACE_DATABASE.name, ""))
        assertEquals("法律题库", SettingManager.getValue("law.db.name", ""))
        // Opening the judgement set now shows the four questions from the downloaded bank, not
        // those of any earlier bank.
        assertEquals(4, TestSupport.openSet("判断题").get().viewPager.adapter!!.itemCount)
    }

    @Test
    fun wrongSha1FailsAndKeepsTheCurrentBank() {
        // Makes test.db the current bank first, so the test can show that a failed check leaves it
        // in place.
        TestSupport.makeBank()
        serveBank(rightSha1 = false)
        val component = downloadFromTheIndex()
        idleUntil { console(component).any { it.startsWith("检验SHA-1值: 失败") } }
        assertEquals("test.db", SettingManager.getValue(Preferences.USER_WORKSPACE_DATABASE.name, ""))
        // The rejected file is not kept in the Database folder.
        assertFalse(File(component.getExternalFilesDir("Database"), "law.db").exists())
    }

    @Test
    fun unreachableIndexEndsInLoadFailed() {
        // No server is running, so loading the index fails; the screen is finished once the
        // progress bar is GONE.
        val list = Robolectric.buildActivity(DownloadActivity::class.java).setup().get()
        idleUntil { list.findViewById<ProgressBar>(R.id.progressBar).visibility == View.GONE }
        assertTrue(TestSupport.texts(list.window.decorView).any { it.startsWith("加载失败") })
    }

    @Test
    fun systemDownloadServiceCompletesTheSameDownload() {
        SettingManager.setValue(Preferences.SYSTEM_DOWNLOAD_SERVICE.name, true)
        serveBank()
        val component = downloadFromTheIndex()
        // The returned URI is the one the component gave DownloadManager; it must match the served
        // file path.
        assertEquals("https://files.example/p/Resources/d/Resources/git/raw/master/com.zalbera.exercise/DBS/law.db", completeSystemDownload(component, File(dbs, "law.db")))
        idleUntil { console(component).contains("检验SHA-1值: 通过") }
        assertEquals("law.db", SettingManager.getValue(Preferences.USER_WORKSPACE_DATABASE.name, ""))
    }

    /** What the system does: fetch to the destination, title it by file name, report success. */
    private fun completeSystemDownload(component: ComponentActivity, source: File): String {
        val manager = component.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Enqueueing happens off the test thread, so the query is retried until a row exists.
        idleUntil { manager.query(DownloadManager.Query()).use { it.count } > 0 }
        // Only one request is expected, so the first row's id is the component's download.
        val id = manager.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }
        val request = shadowOf(manager).getRequest(id)
        Thread.sleep(1500)
        File(shadowOf(request).destination.path!!).writeBytes(source.readBytes())
        // The title is set to the file name, as the method's doc comment states the system does.
        request.setTitle(source.name)
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        component.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        return shadowOf(request).uri.toString()
    }

    @Test
    fun pluginInstallBySystemDownloadSeesThePackageInstalled() {
        SettingManager.setValue(Preferences.SYSTEM_DOWNLOAD_SERVICE.name, true)
        val pkg = "com.zalbera.poi.android"
        // The file name is the package name followed by the version from the JSON descriptor, here
        // "-2".
        val apk = File(folder.root, "files.example/exercise/APKS").apply { mkdirs() }.resolve("$pkg-2.apk")
        apk.writeBytes(ByteArray(4096) { it.toByte() })
        // The descriptor carries the version and the APK's real SHA-1, so the check after download
        // passes.
        apk.resolveSibling("$pkg.json").writeText(JSONObject(mapOf("version" to "2", "SHA-1" to Unities.getFileSha1(apk))).toString())
        server = Server(folder.root, null).start()
        val component = Robolectric.buildActivity(ComponentActivity::class.java, Intent()
            .putExtra("COMMAND", "install").putExtra("TYPE", "Apk").putExtra("PKG", pkg)).setup().get()
        // The install command needs no index screen: the component enqueues the APK download
        // itself.
        completeSystemDownload(component, apk)
        // After the APK is handed to the installer, the component polls for the package; the
        // shadow package manager installs it only after this line appears.
        idleUntil { console(component).contains("正在检测插件安装结果") }
        shadowOf(component.packageManager).installPackage(PackageInfo().apply { packageName = pkg })
        idleUntil { console(component).contains("插件安装成功") }
    }

    @Test
    fun fileNamesOutsideTheFoldersAreRefused() {
        val component = Robolectric.buildActivity(ComponentActivity::class.java, Intent()
            .putExtra("COMMAND", "download").putExtra("TYPE", "Database").putExtra("PATH", "../escape.db")
            .putExtra("URL", "https://files.example/escape.db").putExtra("DESC", "escape")).setup().get()
        // The path is refused at once, before any transfer starts, so no server is needed.
        assertTrue(console(component).contains("invalid file name: ../escape.db"))
    }

    /**
     * The timeout makes a split loop that never ends fail the test instead of hanging the run.
     */
    @Test(timeout = 60_000)
    fun consoleLinesNarrowerThanACharacterStillSplit() {
        // One pixel of padding in a one-pixel width leaves no room for any character.
        val line = AutoSplitTextView(TestSupport.app).apply { text = "SHA-1"; setPadding(1, 0, 0, 0) }
        line.layout(0, 0, 1, 50)
        line.measure(View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY))
        // Even with zero usable width each character still gets a line of its own: "SHA-1" becomes
        // five lines.
        assertEquals("S\nH\nA\n-\n1", line.text.toString())
    }

    @Test
    fun whiteNoiseIsDownloadedIntoBgm() {
        File(folder.root, "repo.example/api/share/download").apply { mkdirs() }
            .resolve("4507f0ca-bb96-46ff-bdbe-d77d5aaf67c7").writeBytes(ByteArray(2048) { it.toByte() })
        server = Server(folder.root, null).start()
        val controller = Robolectric.buildActivity(DownloadBgmActivity::class.java).setup()
        val screen = controller.get()
        // Choosing a track opens a bitrate dialog; choosing the bitrate there starts the
        // ComponentActivity that downloads it.
        TestSupport.click(screen.window.decorView, "10 Hz Alpha Thunderstorm(雷雨)")
        TestSupport.click(TestSupport.dialog().window!!.decorView, "128kbps(55MB)")
        val component = TestSupport.follow(screen, ComponentActivity::class.java).get()
        // The saved name is not the list label: the MP3 is stored under its own longer title in
        // the BGM folder.
        val mp3 = File(component.getExternalFilesDir("BGM"), "10 Hz Alpha Thunderstorm (Extended Version).mp3")
        idleUntil { mp3.length() == 2048L }
        // The list is rebuilt on resume, so pausing and resuming makes it show the downloaded
        // marker.
        controller.pause().resume()
        assertTrue(TestSupport.texts(screen.findViewById(R.id.list)).contains("已下载"))
    }

    @Test
    fun pluginUpdateOfTwoPackagesChecksEachAndOpensEachInstaller() {
        val pkgs = listOf("com.zalbera.poi.android", "com.zalbera.other")
        for ((i, pkg) in pkgs.withIndex()) {
            val apk = File(folder.root, "files.example/exercise/APKS").apply { mkdirs() }.resolve("$pkg-2.apk")
            // Multipliers 7 and 8 give the two APKs different bytes and so different digests, so
            // each package is checked against its own descriptor.
            apk.writeBytes(ByteArray(4096) { (it * (7 + i)).toByte() })
            apk.resolveSibling("$pkg.json").writeText(JSONObject(mapOf("version" to "2", "SHA-1" to Unities.getFileSha1(apk))).toString())
        }
        server = Server(folder.root, null).start()
        // Records old.apk as the stored plugin file for the first package; the update must delete
        // that file once the new APK is in.
        SettingManager.setValue("com.zalbera.poi.android", "old.apk")
        val old = File(TestSupport.app.getExternalFilesDir("Plugin"), "old.apk").apply { writeText("old") }
        val component = Robolectric.buildActivity(ComponentActivity::class.java, Intent()
            .putExtra("COMMAND", "update").putExtra("TYPE", "Apk").putExtra("PKG", pkgs.joinToString(" "))).setup().get()
        idleUntil { console(component).count { it == "正在检测插件安装结果" } == 2 }
        assertEquals(2, console(component).count { it == "检验SHA-1值: 通过" })
        assertFalse(old.exists())
        val installers = pkgs.map { shadowOf(component).nextStartedActivity }
        // Each installer gets the APK through a content URI with the package-archive MIME type,
        // not through a file path.
        assertTrue(installers.all { it.type == "application/vnd.android.package-archive" && it.data!!.scheme == "content" })
        assertEquals(pkgs.map { "$it-2.apk" }.toSet(), installers.map { it.data!!.lastPathSegment }.toSet())
        for (pkg in pkgs) shadowOf(component.packageManager).installPackage(PackageInfo().apply { packageName = pkg })
        idleUntil { console(component).count { it == "插件安装成功" } == 2 }
    }
}
