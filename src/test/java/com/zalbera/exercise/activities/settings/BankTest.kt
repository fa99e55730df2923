/*
 * Robolectric tests for the question-bank settings screen and the Excel import screen. Each test
 * resets app state, builds bank database files, and drives the screens by clicking visible text in
 * the activity or in the open Material dialog. It then checks the stored preferences, the files in
 * the app's Database folder, and what the study and exam screens read from the resulting bank. A
 * file import goes through choose, which picks the file and confirms, and then configure, which
 * fills the next dialog; they must run in that order, because configure acts on whatever dialog is
 * open.
 */
package com.zalbera.exercise.activities.settings

import android.Manifest
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.zalbera.exercise.R
import com.zalbera.exercise.TestSupport
import com.zalbera.exercise.TestSupport.dialog
import com.zalbera.exercise.TestSupport.dialogTexts
import com.zalbera.exercise.TestSupport.idleUntil
import com.zalbera.exercise.TestSupport.page
import com.zalbera.exercise.activities.ParseExcelActivity
import com.zalbera.exercise.manager.SettingManager
import com.zalbera.exercise.objects.Preferences
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BankTest {
    /** The folder the file choosers open on. */
    private val chooserFolder get() = TestSupport.app.getExternalFilesDir("Database")!!.parentFile!!

    @Before
    fun setUp() {
        TestSupport.reset()
        // Both storage permissions are granted before any screen is built, because the tests read
        // and write files in chooserFolder through the app's choosers.
        shadowOf(TestSupport.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * The extra carries the same text as the settings row that opens this screen, and setup() runs
     * the activity through create, start and resume.
     */
    private fun bankSettings(): QuestionLibActivity =
        Robolectric.buildActivity(QuestionLibActivity::class.java, Intent().putExtra("ActivityName", "题库设置")).setup().get()

    private fun choose(name: String) {
        // Waits until the chooser dialog lists the name, since the listing may only appear after
        // queued work runs; clicking earlier would find no matching view.
        idleUntil { dialogTexts().contains(name) }
        TestSupport.click(dialog().window!!.decorView, name)
        TestSupport.press(WhichButton.POSITIVE)
    }

    private fun configure(key: String, name: String) {
        // The order of the fields matters: the first is the key, which becomes the bank's file
        // name (key "mine" gives mine.db), and the second is the display name, stored under
        // "<key>.db.name".
        val fields = TestSupport.find(dialog().window!!.decorView, EditText::class.java)
        fields[0].setText(key)
        fields[1].setText(name)
        TestSupport.press(WhichButton.POSITIVE)
    }

    @Test
    fun currentBankIsShownAndSwitched() {
        TestSupport.makeBank("b.db")
        TestSupport.makeBank("a.db")
        // Display names are stored under the bank's file name plus ".name"; only b.db gets one
        // here.
        SettingManager.setValue("b.db.name", "第二题库")
        SettingManager.setValue(Preferences.USER_WORKSPACE_DATABASE_SET.name, setOf("a.db", "b.db"))
        val screen = bankSettings()
        assertTrue(TestSupport.texts(screen.findViewById(R.id.list)).contains("测试题库"))
        TestSupport.click(screen.window.decorView, "当前工作题库(点我更改)")
        assertTrue(dialogTexts().containsAll(listOf("测试题库", "第二题库")))
        TestSupport.click(dialog().window!!.decorView, "第二题库")
        // Picking an entry by its display name stores the bank's file name, not the display name,
        // as the current workspace database.
        assertEquals("b.db", SettingManager.getValue(Preferences.USER_WORKSPACE_DATABASE.name, ""))
        assertEquals("第二题库", screen.findViewById<TextView>(R.id.textView2).text.toString())
    }

    @Test
    fun chosenDbFileBecomesTheCurrentBank() {
        // The bank is moved into chooserFolder so the file chooser lists it; the result of
        // renameTo is not checked.
        TestSupport.makeBank("source.db").renameTo(File(chooserFolder, "picked.db"))
        // The current bank is cleared so that only the import can set it again.
        SettingManager.setValue(Preferences.USER_WORKSPACE_DATABASE.name, "")
        val screen = bankSettings()
        TestSupport.click(screen.window.decorView, "选择题库文件")
        choose("picked.db")
        // After a file is chosen, the naming dialog's confirm button stays disabled until its
        // fields are filled.
        assertFalse(dialog().getActionButton(WhichButton.POSITIVE).isEnabled)
        configure("mine", "我的题库")
        assertTrue(File(screen.getExternalFilesDir("Database"), "mine.db").exists())
        assertEquals("mine.db", SettingManager.getValue(Preferences.USER_WORKSPACE_DATABASE.name, ""))
        assertEquals("我的题库", screen.findViewById<TextView>(R.id.textView2).text.toString())
        val study = TestSupport.openSet("多选题").get()
        // Three items are expected because the bank made by makeBank holds three multiple-choice
        // questions.
        assertEquals(3, study.viewPager.adapter!!.itemCount)
    }

    @Test
    fun aBankFileThatCantBeMovedChangesNoSetting() {
        TestSupport.makeBank("source.db").renameTo(File(chooserFolder, "picked.db"))
        val screen = bankSettings()
        TestSupport.click(screen.window.decorView, "选择题库文件")
        choose("picked.db")
        // The file is deleted after it is chosen but before the name is confirmed, so the import
        // fails when it tries to move the file.
        File(chooserFolder, "picked.db").delete()
        configure("gone", "不在的题库")
        assertEquals("无法移动题库文件", ShadowToast.getTextOfLatestToast())
        assertEquals("source.db", SettingManager.getValue(Preferences.USER_WORKSPACE_DATABASE.name, ""))
        // Neither the current bank nor the bank set gains gone.db; both still hold only source.db.
        assertEquals(setOf("source.db"), SettingManager.getValue(Preferences.USER_WORKSPACE_DATABASE_SET.name, setOf<String>()))
    }

    @Test
    fun excelFileBecomesABankThatStudyAndExamRead() {
        XSSFWorkbook().use { book ->
            val sheet = book.createSheet()
            // Row 0 is the header: question text, answer, then options A to C.
            sheet.createRow(0).apply { listOf("题目", "答案", "A", "B", "C").forEachIndexed { i, h -> createCell(i).setCellValue(h) } }
            // The 100 rows are 20 true/false rows (Y/N), 60 single-choice rows with the lower-case
            // answer "b", and 20 multiple-choice rows answered "AC"; the table counts checked at
            // the end expect 20, 60 and 20.
            val rows = List(20) { listOf("判断 $it", if (it % 2 == 0) "Y" else "N") } +
                List(60) { listOf("单选 $it", "b", "红", "黄", "蓝") } + List(20) { listOf("多选 $it", "AC", "春", "夏", "秋") }
            // Data starts at sheet row 1, below the header.
            rows.forEachIndexed { r, cells -> sheet.createRow(r + 1).apply { cells.forEachIndexed { i, c -> createCell(i).setCellValue(c) } } }
            File(chooserFolder, "bank.xlsx").outputStream().use { book.write(it) }
        }
        val parse = Robolectric.buildActivity(ParseExcelActivity::class.java, Intent().putExtra("ActivityName", "导入本地Excel")).setup().get()
        choose("bank.xlsx")
        assertFalse(dialog().getActionButton(WhichButton.POSITIVE).isEnabled)
        configure("excel", "表格题库")
        assertTrue(parse.isFinishing)
        assertEquals("表格题库", SettingManager.getValue("excel.db.name", ""))

        SQLiteDatabase.openDatabase(File(parse.getExternalFilesDir("Database"), "excel.db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            assertEquals(1, db.version)
            // QID restarts for each table: the first single-choice row, sheet row 21, is QID 1 in
            // table DX.
            db.rawQuery("select Topic, OptionList, Result from DX where QID = 1", null).use {
                it.moveToFirst()
                // Topic and OptionList are stored Base64-encoded (flag 0 is Base64.DEFAULT), and
                // the options are stored as a JSON array.
                assertEquals("单选 0", String(Base64.decode(it.getString(0), 0)))
                assertEquals(JSONArray(listOf("红", "黄", "蓝")).toString(), String(Base64.decode(it.getString(1), 0)))
                // The answer "b" from the sheet is read back as upper-case "B".
                assertEquals("B", it.getString(2))
            }
            assertEquals(listOf(20L, 60L, 20L), listOf("PD", "DX", "DD").map { t -> android.database.DatabaseUtils.queryNumEntries(db, t) })
        }
        val study = TestSupport.openSet("单选题").get()
        val boxes = TestSupport.find(page(study, 0)!!, CheckBox::class.java)
        assertEquals(listOf("红", "黄", "蓝"), boxes.map { it.text.toString() })
        // Answer B checks the second of the three boxes.
        assertEquals(listOf(false, true, false), boxes.map { it.isChecked })
        // The exam screen holds 100 items, which is 20 + 60 + 20, the number of imported rows.
        assertEquals(100, TestSupport.openSet("模拟考试", tab = 1).get().viewPager.adapter!!.itemCount)
    }
}
