/*
 * Robolectric tests for the history tab, the third page of the main ViewPager, and for the prompt
 * shown when there is no bank. The tests write exam records into the bank database, open the tab,
 * and check the order and scores of the listed records. They follow a record into TestActivity,
 * and check that the prompt's buttons start the import and download screens. A last test checks
 * that an empty question set shows a toast and closes.
 */
package com.zalbera.exercise.fragment

import android.database.sqlite.SQLiteDatabase
import androidx.viewpager.widget.ViewPager
import com.zalbera.exercise.R
import com.zalbera.exercise.TestSupport
import com.zalbera.exercise.TestSupport.encode
import com.zalbera.exercise.TestSupport.idleUntil
import com.zalbera.exercise.TestSupport.page
import com.zalbera.exercise.activities.ParseExcelActivity
import com.zalbera.exercise.activities.exam.TestActivity
import com.zalbera.exercise.activities.settings.DownloadActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @Before
    fun setUp() = TestSupport.reset()

    private fun historyTab() = TestSupport.main().also {
        // Page 2 is the third tab; idling afterwards lets its list lay out.
        it.findViewById<ViewPager>(R.id.ViewPager).currentItem = 2
        TestSupport.idle()
    }

    @Test
    fun examsAreListedNewestFirstAndOpenTheirWrongAnswers() {
        val bank = TestSupport.makeBank()
        SQLiteDatabase.openDatabase(bank.path, null, 0).use { db ->
            db.execSQL("create table history(time tinytext,table_name tinytext,score tinytext,lasts tinytext)")
            // The question table is named after the second history row; mResult "N" is the given
            // answer that the opened page shows.
            db.execSQL("create table abcdefg(Topic text,OptionList text,Result text,mResult text)")
            // The topic is encoded with TestSupport.encode, in the same Base64 form that imported
            // banks use.
            db.execSQL("insert into abcdefg values(?, null, 'Y', 'N')", arrayOf(encode("旧题")))
            db.execSQL("insert into history values('1700000000000', 'oldtable', '1.0', '')")
            // 1800000000000 is later than 1700000000000, so this record should be listed above
            // oldtable.
            db.execSQL("insert into history values('1800000000000', 'abcdefg', '3.0', '')")
        }
        val main = historyTab()
        val texts = TestSupport.texts(main.window.decorView)
        // indexOf gives -1 for missing text, which makes the range empty, so this fails unless
        // both records are listed with the newer one first.
        assertTrue(texts.indexOf("index:abcdefg") in 0 until texts.indexOf("index:oldtable"))
        assertTrue(texts.contains("3.0分"))

        TestSupport.click(main.window.decorView, "index:abcdefg")
        val activity = TestSupport.follow(main, TestActivity::class.java).get()
        idleUntil { activity.viewPager.adapter != null && page(activity, 0) != null }
        assertTrue(TestSupport.texts(page(activity, 0)!!).containsAll(listOf("旧题", "你的答案:N")))
    }

    @Test
    fun withoutABankThePromptLeadsToImportAndDownload() {
        shadowOf(TestSupport.app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        val main = historyTab()
        TestSupport.click(main.window.decorView, "导入本地Excel")
        assertEquals(ParseExcelActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        TestSupport.click(main.window.decorView, "下载题库")
        assertEquals(DownloadActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun aMissingBankFileShowsThePrompt() {
        // The bank file is made and then deleted, so the setting names a file that is missing.
        TestSupport.makeBank().delete()
        val main = historyTab()
        assertTrue(TestSupport.texts(main.window.decorView).contains("导入本地Excel"))
    }

    @Test
    fun anEmptySetToastsAndCloses() {
        TestSupport.makeBank()
        val main = TestSupport.main()
        // The favourites set of a freshly made bank is empty.
        TestSupport.click(main.window.decorView, "收藏")
        val activity = TestSupport.follow(main, TestActivity::class.java).get()
        // Waits because the activity finishes only after queued work has run.
        idleUntil { activity.isFinishing }
        assertEquals("题目数量为0", ShadowToast.getTextOfLatestToast())
    }
}
