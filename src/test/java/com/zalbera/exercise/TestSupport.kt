package com.zalbera.exercise

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import androidx.core.content.FileProvider
import androidx.viewpager.widget.ViewPager
import com.zalbera.exercise.activities.MainActivity
import com.zalbera.exercise.activities.exam.TestActivity
import com.zalbera.exercise.manager.SettingManager
import com.zalbera.exercise.objects.Log
import com.zalbera.exercise.objects.Preferences
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Shared steps of the tests: a fresh app state, a small bank, waiting, and reading screens. */
object TestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Does the host's part that Robolectric leaves out: creates the manifest's content providers,
     * as Android does before the app's first screen.
     */
    fun startProviders() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
        @Suppress("UNCHECKED_CAST")
        info.providers?.forEach { Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it) }
    }

    /** The app's singletons outlive a test under Robolectric; each test starts them anew. */
    fun reset() {
        startProviders()
        SettingManager::class.java.getDeclaredField("sharedPreferences").apply { isAccessible = true }.set(null, null)
        Log.onLogUpdate = null
        SettingManager.init(app)
    }

    fun encode(text: String): String = Base64.encodeToString(text.toByteArray(), Base64.DEFAULT)

    /**
     * A bank in the download format (user version 1) with pd, dx and dd questions; true/false
     * answers alternate Y and N, single choice is A, multiple choice AC. It becomes current.
     */
    fun makeBank(name: String = "test.db", pd: Int = 3, dx: Int = 3, dd: Int = 3): File {
        val file = writeBank(File(app.getExternalFilesDir("Database"), name), pd, dx, dd)
        SettingManager.setValue(Preferences.USER_WORKSPACE_DATABASE.name, name)
        SettingManager.setValue("$name.name", "测试题库")
        SettingManager.setValue(Preferences.USER_WORKSPACE_DATABASE_SET.name, setOf(name))
        return file
    }

    fun writeBank(file: File, pd: Int = 3, dx: Int = 3, dd: Int = 3): File {
        file.parentFile!!.mkdirs()
        val db = SQLiteDatabase.openOrCreateDatabase(file, null)
        for ((table, count) in listOf("PD" to pd, "DX" to dx, "DD" to dd)) {
            db.execSQL("create table $table(QID integer primary key, Topic text, OptionList text, Result text)")
            for (i in 1..count) {
                val answer = when (table) { "PD" -> if (i % 2 == 1) "Y" else "N"; "DX" -> "A"; else -> "AC" }
                val options = if (table == "PD") null else encode(JSONArray(listOf("甲$i", "乙$i", "丙$i", "丁$i")).toString())
                db.execSQL("insert into $table(Topic, OptionList, Result) values(?, ?, ?)", arrayOf(encode("$table 题目 $i"), options, answer))
            }
        }
        db.version = 1
        db.close()
        return file
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds, for work that other threads post. */
    fun idleUntil(seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            idle()
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not reached in $seconds s")
            Thread.sleep(20)
        }
    }

    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun <T : View> find(view: View, type: Class<T>): List<T> = when {
        type.isInstance(view) -> listOf(type.cast(view)!!)
        view is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it), type) }
        else -> emptyList()
    }

    /** The row or button in the view tree whose text is exactly text. */
    fun click(root: View, text: String) {
        val view = find(root, TextView::class.java).first { it.text.toString() == text }
        var clickable: View = view
        while (!clickable.hasOnClickListeners()) clickable = clickable.parent as View
        clickable.performClick()
        idle()
    }

    fun dialog(): MaterialDialog = ShadowDialog.getLatestDialog() as MaterialDialog

    fun dialogTexts(): List<String> = texts(dialog().window!!.decorView)

    fun press(which: WhichButton) {
        dialog().getActionButton(which).performClick()
        idle()
    }

    fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /** Waits long enough for the 200 ms delays of the question-page buttons. */
    fun later() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))

    /** From MainActivity's tabs, taps the row and waits until TestActivity shows its first page. */
    fun openSet(title: String, tab: Int = 0): ActivityController<TestActivity> {
        val main = main()
        main.findViewById<ViewPager>(R.id.ViewPager).currentItem = tab
        idle()
        click(main.window.decorView, title)
        val controller = follow(main, TestActivity::class.java)
        idleUntil { controller.get().viewPager.adapter != null && page(controller.get(), controller.get().viewPager.currentItem) != null }
        return controller
    }

    fun page(activity: TestActivity, position: Int): View? = activity.supportFragmentManager.findFragmentByTag("f$position")?.view

    /** Builds and shows the activity that the given one started last. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): ActivityController<T> {
        val intent: Intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().also { idle() }
    }
}
