package com.zalbera.exercise.activities

import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.util.Base64
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.fileChooser
import com.zalbera.exercise.activities.settings.Setting
import com.zalbera.exercise.manager.SettingManager
import com.zalbera.exercise.objects.Preferences.USER_WORKSPACE_DATABASE
import com.zalbera.exercise.objects.Preferences.USER_WORKSPACE_DATABASE_SET
import com.zalbera.exercise.objects.QuestionType
import com.zalbera.exercise.objects.Unities
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.json.JSONArray
import java.io.File

/**
 * Imports an .xls/.xlsx file as a bank: first sheet, a heading row, then one question a row with
 * the question in A, the answer in B (Y or N, or option letters) and the options from C on.
 */
class ParseExcelActivity : Setting() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val filter: (File) -> Boolean = { it.isDirectory || it.name.endsWith(".xls", true) || it.name.endsWith(".xlsx", true) }
        MaterialDialog(this).fileChooser(this, filter = filter) { _, file -> configure(file) }.show()
    }

    private fun configure(file: File) {
        val (dialog, key, name) = configDialog(file)
        dialog.positiveButton(null, "完成") {
            val realName = key.text.toString() + ".db"
            parse(file, File("${getExternalFilesDir("Database")}/$realName"))
            SettingManager.setValue(USER_WORKSPACE_DATABASE.name, realName)
            SettingManager.setValue("$realName.name", name.text.toString())
            SettingManager.setValue(
                USER_WORKSPACE_DATABASE_SET.name,
                SettingManager.getValue(USER_WORKSPACE_DATABASE_SET.name, setOf<String>()) + realName
            )
            Toast.makeText(this, "导入成功", Toast.LENGTH_SHORT).show()
            finish()
        }
        dialog.show()
    }

    /**
     * Writes the bank at user version 1, so TestActivity's upgrade adds the study columns.
     */
    private fun parse(excel: File, bank: File) {
        bank.parentFile?.mkdirs()
        bank.delete()
        val database = SQLiteDatabase.openOrCreateDatabase(bank, null)
        for (type in QuestionType.values())
            database.execSQL("create table ${type.name}(QID integer primary key, Topic text, OptionList text, Result text)")
        val formatter = DataFormatter()
        WorkbookFactory.create(excel).use { workbook ->
            for (row in workbook.getSheetAt(0)) {
                if (row.rowNum == 0) continue
                val cells = (0 until maxOf(0, row.lastCellNum.toInt())).map { formatter.formatCellValue(row.getCell(it)).trim() }
                if (cells.size < 2 || cells[0].isEmpty() || cells[1].isEmpty()) continue
                val answer = cells[1].uppercase()
                val type = Unities.getQuestionType(answer)
                val options = if (type == QuestionType.PD) null
                else encode(JSONArray(cells.drop(2).filter { it.isNotEmpty() }).toString())
                database.execSQL(
                    "insert into ${type.name}(Topic, OptionList, Result) values(?, ?, ?)",
                    arrayOf(encode(cells[0]), options, answer)
                )
            }
        }
        database.version = 1
        database.close()
    }

    private fun encode(text: String) = Base64.encodeToString(text.toByteArray(), Base64.DEFAULT)
}
