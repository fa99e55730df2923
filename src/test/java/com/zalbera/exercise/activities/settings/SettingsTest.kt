/*
 * Robolectric tests for the settings screen and the screens its rows open. setUp builds the
 * settings activity and lets queued work run, so the rows exist before any click. open clicks a
 * row by its text and returns the activity that the click started, built as the expected class.
 * The tests then drive that screen and check the stored preferences, the intents it starts and the
 * text it shows.
 */
package com.zalbera.exercise.activities.settings

import android.content.Intent
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference
import com.zalbera.exercise.R
import com.zalbera.exercise.TestSupport
import com.zalbera.exercise.TestSupport.idleUntil
import com.zalbera.exercise.activities.ShowImageActivity
import com.zalbera.exercise.manager.SettingManager
import com.zalbera.exercise.objects.Preferences
import com.zalbera.exercise.view.TimerTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var settings: SettingsActivity

    @Before
    fun setUp() {
        TestSupport.reset()
        settings = Robolectric.buildActivity(SettingsActivity::class.java, Intent().putExtra("ActivityName", "设置")).setup().get()
        // Lets queued work finish so the rows are laid out before the tests click them.
        TestSupport.idle()
    }

    /**
     * T is limited to Setting subclasses; follow builds the activity started by the last click.
     */
    private fun <T : Setting> open(row: String, type: Class<T>): T {
        TestSupport.click(settings.window.decorView, row)
        return TestSupport.follow(settings, type).get()
    }

    @Test
    fun everyRowOpensItsScreenTitledWithTheRow() {
        val rows = listOf(
            "用户体验设置" to AppExperienceActivity::class.java, "题库设置" to QuestionLibActivity::class.java,
            "服务器设置" to ShowSettingsActivity::class.java, "下载与安装" to ShowSettingsActivity::class.java,
            "帮助文档" to HelpActivity::class.java, "权益介绍" to ProDescActivity::class.java,
            "开发者选项" to ShowSettingsActivity::class.java
        )
        assertTrue(TestSupport.texts(settings.findViewById(R.id.list)).containsAll(rows.map { it.first }))
        // Three rows open ShowSettingsActivity, so the action-bar title is what tells those
        // screens apart.
        for ((row, type) in rows) assertEquals(row, open(row, type).supportActionBar!!.title)
        // single() fails unless the toolbar holds exactly one ImageButton; clicking that button
        // finishes the settings screen.
        TestSupport.find(settings.findViewById<Toolbar>(R.id.toolbar), ImageButton::class.java).single().performClick()
        assertTrue(settings.isFinishing)
    }

    @Test
    fun experienceSettingsSetTheExamMinutesAndLeadToWhiteNoise() {
        val screen = open("用户体验设置", AppExperienceActivity::class.java)
        val fragment = screen.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        // Setting the preference to 30 stores it under UE_TIME; a new TimerTextView reads it as
        // minutes, 30 × 60 000 = 1 800 000 ms.
        fragment.findPreference<SeekBarPreference>(Preferences.UE_TIME.name)!!.value = 30
        assertEquals(30 * 60_000, TimerTextView(screen).millisSecond)
        TestSupport.click(screen.window.decorView, "下载白噪音")
        // nextStartedActivity takes the intent the download row started off the queue.
        assertEquals(DownloadBgmActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun switchesSetWhatTheAppReads() {
        // Each pair is a row of the settings screen and the switches on the screen it opens, each
        // given as its title and the preference it writes.
        for ((row, switches) in listOf(
            "下载与安装" to listOf("使用系统下载服务" to Preferences.SYSTEM_DOWNLOAD_SERVICE),
            "开发者选项" to listOf("开发者模式" to Preferences.DEVELOPER, "刷题日志" to Preferences.DEVELOPER_SHUATI_LOGCAT, "教授模式" to Preferences.PROFESSOR_MODE)
        )) {
            val screen = open(row, ShowSettingsActivity::class.java)
            for ((title, key) in switches) {
                TestSupport.click(screen.window.decorView, title)
                // The value is read with a default of false, so it must be true after the click.
                assertTrue(SettingManager.getValue(key.name, false))
            }
        }
        // The server screen is only checked for its WebDAV address field.
        assertTrue(TestSupport.texts(open("服务器设置", ShowSettingsActivity::class.java).window.decorView).contains("WebDAV地址"))
    }

    @Test
    fun helpRowsShowTheirImageWithALinkAndProDescListsItsItems() {
        val help = open("帮助文档", HelpActivity::class.java)
        TestSupport.click(help.window.decorView, "支持的Excel题库格式")
        val image = TestSupport.follow(help, ShowImageActivity::class.java).get()
        // The help row passes its image as a resource id in the "ResourceID" extra.
        assertEquals(R.mipmap.help_excel_example, image.intent.getIntExtra("ResourceID", 0))
        // Waits for both the image and the "open" button, which appear only after queued work
        // runs.
        idleUntil { image.findViewById<ImageView>(R.id.imageView).drawable != null && TestSupport.texts(image.window.decorView).contains("打开") }
        TestSupport.click(image.window.decorView, "打开")
        // The "open" button starts an intent whose data is the example file's download address.
        assertEquals("https://repo.example/api/share/download/3345ebdf-d2ff-4b12-802a-8937a133c9de", shadowOf(image).nextStartedActivity.dataString)
        TestSupport.click(help.window.decorView, "WebDAV是啥?怎么白嫖一个?")
        assertTrue(TestSupport.texts(TestSupport.follow(help, ShowImageActivity::class.java).get().window.decorView).contains("快捷打开坚果云官网"))

        val pro = open("权益介绍", ProDescActivity::class.java)
        val texts = TestSupport.texts(pro.findViewById(R.id.list))
        assertTrue(texts.containsAll(listOf("订阅版权益介绍", "自定义背景图", "自定义题目字体", "艾宾浩斯记忆算法(后续版本更新)", "智能刷题算法(后续版本更新)", "感谢支持!")))
        // Waits until four item images with id img have loaded their drawables.
        idleUntil { TestSupport.find(pro.findViewById(R.id.list), ImageView::class.java).count { it.id == R.id.img && it.drawable != null } == 4 }
    }
}
