/*
 * Runs one of three jobs named by the launching intent and reports progress as lines on a console
 * panel: it downloads a single file, or it installs or updates plugin packages looked up by name
 * in a remote JSON index. Control flows from process to download or install, then into
 * innerDownload, which picks the system downloader or the OkHttp path, and finally into innerTest,
 * which checks the SHA-1 and then registers a database, starts the package installer or copies the
 * file. The shared sha1 field holds the expected hash for the download in progress. The install
 * worker thread waits on isDownloadFinished until the previous download's callbacks set it back to
 * true. handle carries work from background threads to the thread that built the activity.
 */
package com.zalbera.exercise.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider

import com.afollestad.materialdialogs.MaterialDialog
import com.zalbera.exercise.R
import com.zalbera.exercise.manager.SettingManager
import com.zalbera.exercise.objects.Http
import com.zalbera.exercise.objects.Listener
import com.zalbera.exercise.objects.Preferences
import com.zalbera.exercise.objects.Unities
import com.zalbera.exercise.view.AutoSplitTextView
import com.zalbera.sdk.database.DataBase
import com.zalbera.sdk.downloader.DownloadBroadcast
import com.zalbera.sdk.downloader.Downloader

import java.io.File
import java.util.Locale

import org.json.JSONObject

class ComponentActivity : AppCompatActivity() {
    private var console: LinearLayout? = null
    /**
     * Volatile because the install worker thread reads it while main-thread and downloader
     * callbacks write it. True means no download is in flight.
     */
    @Volatile
    var isDownloadFinished: Boolean = true
    val handle = Handler()
    /**
     * Expected hash for the current download. It is overwritten for every package and compared
     * case-insensitively in innerTest.
     */
    var sha1 = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_component)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)//透明状态栏
        console = findViewById(R.id.console_panel)
        findViewById<Button>(R.id.finish).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        findViewById<Button>(R.id.cancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        // A missing required extra makes a `!!` throw here. The message is then shown as a red
        // console line instead of crashing the screen.
        try {
            process()
        } catch (exception: Exception) {
            log.err(exception.localizedMessage ?: "unknown")
        }
    }

    private fun process() {
        // A null or unknown COMMAND does nothing, so only the two buttons stay active.
        when (intent.getStringExtra("COMMAND")) {
            "download" -> download(
                intent.getStringExtra("PATH")!!,
                intent.getStringExtra("URL")!!,
                intent.getStringExtra("DESC")!!
            )
            "install" -> install(intent.getStringExtra("PKG")!!.split(" "))
            "update" -> install(intent.getStringExtra("PKG")!!.split(" "), true)
        }
    }


    private fun download(
        realName: String,
        url: String,
        desc: String
    ) {
        // TYPE is required here and also later selects the branch in innerTest.
        log.add("${intent.getStringExtra("TYPE")!!} to download:")
        log.add("   -${realName}")
        log.add("")
        log.add("Preparing \"$desc\"")
        // Falls back to the literal "null", which a computed hex digest cannot equal, so the hash
        // check fails.
        sha1 = intent.getStringExtra("SHA1") ?: "null"
        innerDownload(url, realName)

    }

    @SuppressLint("SetTextI18n")
    private fun install(pkgs: List<String>, update: Boolean = false) {
        if (update)
            log.add("packages to update:")
        else
            log.add("packages to install:")
        for (pkg in pkgs) {
            log.add("   -$pkg")
        }
        log.add("")
        object : Thread() {
            override fun run() {
                for (pkg in pkgs) {
                    // packages are downloaded one after another
                    while (!isDownloadFinished)
                        // The worker polls once a second rather than blocking, until the previous
                        // package's download and test have finished.
                        sleep(1000)
                    if (update) {
                        val oldfile = "${getExternalFilesDir("Plugin")}/${SettingManager.getValue(pkg, "")}"
                        File(oldfile).delete()
                    }
                    handle.post { log.add("Preparing \"$pkg\"") }
                    try {
                        // The package's JSON holds "version" and "SHA-1". For example, pkg "p"
                        // with version "1.2" is fetched from p-1.2.apk and stored under that name.
                        var http =
                            Http().setGet("https://files.example/exercise/APKS/$pkg.json")
                        http.run()
                        val url =
                            "https://files.example/exercise/APKS/$pkg-${JSONObject(
                                http.body!!
                            ).getString("version")}.apk"
                        sha1 = JSONObject(http.body!!).getString("SHA-1")
                        // Cleared on the worker before posting, so the next loop pass waits even
                        // though innerDownload has not yet run on the main thread.
                        isDownloadFinished = false
                        handle.post {
                            val realName =
                                "$pkg-${JSONObject(http.body!!).getString("version")}.apk"
                            innerDownload(url, realName, pkg)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // If the failure happens before the flag is cleared, the flag stays true
                        // and the loop moves on to the next package.
                        handle.post { log.err(e.localizedMessage ?: "unknown") }
                    }
                }
            }
        }.start()
    }

    @SuppressLint("SetTextI18n")
    private fun innerTest(actualName: String, realName: String, pkg: String = "") {
        // Re-enabled before any check, so the user can leave even when verification fails.
        findViewById<Button>(R.id.finish).isEnabled = true
        when (intent.getStringExtra("TYPE")!!) {
            "Database" -> {
                val sha1 =
                    Unities.getFileSha1(File("${getExternalFilesDir("Download")}/$actualName"))
                log.test("SHA-1:${sha1!!.toUpperCase(Locale.ROOT)}")
                val pass = (sha1!!.toLowerCase(Locale.ROOT) == this.sha1.toLowerCase(Locale.ROOT))
                log.test(
                    "检验SHA-1值: " + (if (!pass) "失败,请检查运营商拦截之类的稍后重试\n原SHA1为${this.sha1}"
                    else "通过")
                )
                // On mismatch the downloaded file stays in Download and nothing is registered.
                if (!pass)
                    return
                // Opening the file as a DataBase and reading its version serves as the readability
                // test.
                val dataBase = DataBase("${getExternalFilesDir("Download")}/$actualName")
                log.test("version code:${dataBase.version()}\ntest is passed")
                // Only after a successful copy is the file made the current workspace, added to
                // the workspace set and given the CHS display name under "<realName>.name".
                if (Unities.copyFile(
                        "${getExternalFilesDir("Download")}/$actualName",
                        "${getExternalFilesDir("Database")}/$realName"
                    )
                ) {
                    SettingManager.setValue(Preferences.USER_WORKSPACE_DATABASE.name, realName)
                    SettingManager.setValue("$realName.name", intent.getStringExtra("CHS")!!)
                    SettingManager.setValue(
                        Preferences.USER_WORKSPACE_DATABASE_SET.name,
                        SettingManager.getValue(Preferences.USER_WORKSPACE_DATABASE_SET.name, emptySet<String>()).plus(realName)
                    )
                }
            }
            "Apk" -> {
                val sha1 =
                    Unities.getFileSha1(File("${getExternalFilesDir("Download")}/$actualName"))
                log.test("SHA-1: ${sha1!!.toUpperCase(Locale.ROOT)}")
                val pass = (sha1!!.toLowerCase(Locale.ROOT) == this.sha1.toLowerCase(Locale.ROOT))
                log.test(
                    "检验SHA-1值: " + (if (!pass) "失败,请检查运营商拦截之类的稍后重试"
                    else "通过")
                )
                if (!pass)
                    return
                val intent = Intent()
                intent.action = "android.intent.action.VIEW"
                intent.addCategory("android.intent.category.DEFAULT")
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // Above API 23 the APK is shared through FileProvider with authority equal to
                // packageName, plus read-URI permission. Older versions use a plain file URI.
                if (Build.VERSION.SDK_INT > 23) {
                    if (Build.VERSION.SDK_INT >= 26) {
                        // On API 26+ the permission request is fired but not awaited, and the
                        // installer intent is started right after.
                        val hasInstallPermission = packageManager.canRequestPackageInstalls()
                        if (!hasInstallPermission) {
                            ActivityCompat.requestPermissions(
                                this, arrayOf(Manifest.permission.REQUEST_INSTALL_PACKAGES), 1
                            )
                        }
                    }
                    intent.setDataAndType(
                        FileProvider.getUriForFile(
                            this,
                            packageName,
                            File("${getExternalFilesDir("Download")}/$actualName")
                        ),
                        "application/vnd.android.package-archive"
                    )
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } else {
                    intent.setDataAndType(
                        Uri.fromFile(File("${getExternalFilesDir("Download")}/$actualName")),
                        "application/vnd.android.package-archive"
                    )
                }
                startActivity(intent)
                // While the installer runs, only cancel is usable. The poll below swaps the
                // buttons back on success.
                this.findViewById<Button>(R.id.finish).isEnabled = false
                this.findViewById<Button>(R.id.cancel).isEnabled = true
                log.test("正在检测插件安装结果")
                object : Thread() {
                    override fun run() {
                        // poll until the installer has finished, or until the screen is gone
                        while (!Unities.isApkInstalled(this@ComponentActivity, pkg)) {
                            // Ends the poll once the activity is destroyed, so the thread does not
                            // outlive the screen.
                            if (isDestroyed) return
                            sleep(500)
                        }
                        handle.post {
                            log.test("插件安装成功")
                            findViewById<Button>(R.id.finish).isEnabled = true
                            findViewById<Button>(R.id.cancel).isEnabled = false
                        }
                    }
                }.start()
            }
            "File" -> Unities.copyFile(
                "${getExternalFilesDir("Download")}/$actualName",
                intent.getStringExtra("DEST")!!
            )
        }
    }

    @SuppressLint("SetTextI18n")
    private fun innerDownload(url: String, realName: String, pkg: String = "") {
        // The name must resolve strictly inside both the Download and Database folders, so names
        // such as "../x" or "sub/../../x" are rejected. The flag is reset so a waiting install
        // loop can continue.
        if (!isInsideFolder(getExternalFilesDir("Download"), realName) ||
            !isInsideFolder(getExternalFilesDir("Database"), realName)
        ) {
            log.err("invalid file name: $realName")
            isDownloadFinished = true
            return
        }
        isDownloadFinished = false
        log.add("Downloading $url")
        log.add("")
        // A stored setting chooses Android's download service over the OkHttp-based
        // Unities.downloadFile.
        if (SettingManager.getValue(Preferences.SYSTEM_DOWNLOAD_SERVICE.name, false)) {
            Downloader(
                context = this,
                file = File("${getExternalFilesDir("Download")}/$realName"),
                url = url,
                onDownloadFinishListener = object : DownloadBroadcast.OnDownloadFinishListener {
                    override fun onDownloadFailed(reason: Int) {
                        log.set("download error with code:$reason")
                        log.err()
                        isDownloadFinished = true
                    }

                    // On this path the name reported by the broadcast becomes actualName, while
                    // the OkHttp path passes realName for both.
                    override fun onDownloadSuccessful(name: String) {
                        log.set("[${Unities.getProgressString(100)}]100%")
                        // innerTest runs before the flag is released, so the next package cannot
                        // start until this one is verified.
                        innerTest(name, realName, pkg)
                        isDownloadFinished = true
                    }

                    override fun onDownloadPaused(reason: Int) {
                    }

                    override fun onDownloadPending(reason: Int) {
                    }

                    override fun onDownloadRunning(reason: Int) {
                    }

                },
                onProgressUpdateListener = object : Downloader.OnProgressUpdateListener {
                    override fun onUpdate(progress: Int) {
                        val progress_msg = Unities.getProgressString(progress)
                        // Progress may arrive off the main thread, so the console update is
                        // posted. set rewrites the last line rather than adding one.
                        handle.post {
                            log.set("[$progress_msg]$progress%")
                        }
                    }

                }).download()
        } else {
            log.set("OkHttp:3.10.0")
            Unities.downloadFile(getExternalFilesDir("Download").toString(),
                url,
                realName,
                object : Listener.OnOkHttpDownloaderUpdate {
                    override fun update(progress: Int) {
                        val progress_msg = Unities.getProgressString(progress)
                        handle.post {
                            log.set("[$progress_msg]$progress%")
                        }
                    }

                    override fun onDownloadFailed(message: String) {
                        handle.post {
                            log.err("download error with message:$message")
                        }
                        isDownloadFinished = true
                    }

                    // Verification and the flag release are posted together, keeping innerTest on
                    // the main thread and in order.
                    override fun onDownloadSuccessful() {
                        handle.post {
                            log.set("[${Unities.getProgressString(100)}]100%")
                            innerTest(realName, realName, pkg)
                            isDownloadFinished = true
                        }
                    }
                })
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks before the prefix test. With base /d and name
     * "x.apk", /d/x.apk starts with "/d/" and passes, while "../y" gives /y and fails. The
     * trailing separator also rejects sibling folders such as /d2.
     */
    private fun isInsideFolder(base: File?, name: String): Boolean {
        val dir = File(base.toString()).canonicalFile
        val target = File(dir, name).canonicalFile
        return target.path.startsWith(dir.path + File.separator)
    }

    /**
     * Every key, including back, is consumed with true and only shows a wait dialog, so the screen
     * closes solely through the two buttons.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        MaterialDialog(this).apply {
            title(text = "提示")
            message(text = "该阶段不可退出，请稍微等待操作完成。")
        }.show()
        return true
    }
    

    /**
     * Each add creates a new line view. set, err() and setColor act only on the most recently
     * added line.
     */
    inner class Logger(var context: Context) {
        var textView: AutoSplitTextView? = null

        init {
            // log is built during construction, before onCreate assigns console, so this call
            // finds console null.
            console?.removeAllViews()
        }

        fun add(text: String) {
            // The monospace font is loaded from assets again for every line.
            textView = AutoSplitTextView(context)
            textView?.text = text
            textView?.setTypeface(
                Typeface.createFromAsset(
                    context.assets,
                    "ubuntu_mono.ttf"
                )
            )
            // Requires onCreate to have set console. Otherwise `!!` throws.
            console!!.addView(textView)
        }

        fun set(text: String) {
            textView?.text = text
        }

        /**
         * Recolors the last line red without adding text, used after set has written the failure
         * message.
         */
        fun err() = setColor(Color.rgb(0xFF, 0, 0))

        fun err(string: String) {
            add(string)
            setColor(Color.rgb(0xFF, 0, 0))
        }

        /**
         * Test results are added as new blue lines.
         */
        fun test(string: String) {
            add(string)
            setColor(Color.rgb(0, 0, 0xFF))
        }

        fun setColor(color: Int) = textView?.setTextColor(color)
    }

    /**
     * Declared last, so it is built after handle and the other fields exist.
     */
    val log = Logger(this)
}
