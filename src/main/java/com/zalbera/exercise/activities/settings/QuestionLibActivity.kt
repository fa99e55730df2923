/*
 * Shows which question database is the working one and lets the user change it or add a new one.
 * refresh clears R.id.list and rebuilds four rows: the current database with a picker dialog, two
 * rows that open other activities, and a file chooser for .db files. SettingManager tracks the
 * databases through a set of keys ending in .db, a companion key+".name" holding each display
 * name, and one key naming the current database. Both the picker and the file import write these
 * settings and then call refresh, so the first row shows the new name.
 */
package com.zalbera.exercise.activities.settings

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.Toast
import java.io.File

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.fileChooser
import com.afollestad.materialdialogs.list.listItems
import com.zalbera.exercise.R
import com.zalbera.exercise.activities.ParseExcelActivity
import com.zalbera.exercise.manager.SettingManager
import com.zalbera.exercise.objects.Preferences.USER_WORKSPACE_DATABASE
import com.zalbera.exercise.objects.Preferences.USER_WORKSPACE_DATABASE_SET

class QuestionLibActivity : Setting() {

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        refresh()
    }

    @SuppressLint("CheckResult")
    internal fun refresh() {
        findViewById<LinearLayout>(R.id.list).removeAllViews()
        addList()
    }

    @SuppressLint("CheckResult")
    private fun addList() {
        val layout = findViewById<LinearLayout>(R.id.list)
        layout.addView(getItem("当前工作题库(点我更改)", object : OnClickListener {
            override fun onClick(title: String) {
                val dialog = MaterialDialog(this@QuestionLibActivity)
                dialog.title(null, "选一个题库")
                val names = ArrayList<String>()
                // The stored set is turned into a list once, so index i in the dialog maps to the
                // same database key in keys and display name in names.
                val keys = SettingManager.getValue(USER_WORKSPACE_DATABASE_SET.name, setOf<String>()).toList()
                for (key in keys)
                    names.add(SettingManager.getValue(key + ".name", ""))
                dialog.listItems(items = names) { _, i, _ ->
                    SettingManager.setValue(USER_WORKSPACE_DATABASE.name, keys[i])
                    refresh()
                }
                dialog.show()
            }
        }, SettingManager.getValue(SettingManager.getValue(USER_WORKSPACE_DATABASE.name, "unknown") + ".name", "unknown"), true, false))
        layout.addView(getItem("下载题库", object : OnClickListener {
            override fun onClick(title: String) = startActivity(Intent(this@QuestionLibActivity, DownloadActivity::class.java).putExtra("ActivityName", title))
        }))
        layout.addView(getItem("导入本地Excel", object : OnClickListener {
            override fun onClick(title: String) = startActivity(Intent(this@QuestionLibActivity, ParseExcelActivity::class.java).putExtra("ActivityName", title))
        }))
        layout.addView(getItem("选择题库文件", object : OnClickListener {
            override fun onClick(title: String) {
                start()
            }
        }))
    }

    fun start() {
        // Directories pass so the chooser can navigate into them, and files pass only if the name
        // ends in ".db", compared ignoring case.
        val filter: (File) -> Boolean = { file -> file.isDirectory || file.name.endsWith(".db", true) }
        MaterialDialog(this).fileChooser(this, filter = filter, selection = fun(_: MaterialDialog, file: File) {
            val (dialog, key, name) = configDialog(file)
            dialog.positiveButton(null, "完成") {
                // The chosen file is moved into the app's external "Database" folder under the
                // entered name; the settings are changed only once it is there.
                val target = getExternalFilesDir("Database").toString() + "/" + key.text + ".db"
                if (!file.renameTo(File(target))) {
                    Toast.makeText(this, "无法移动题库文件", Toast.LENGTH_SHORT).show()
                    return@positiveButton
                }
                // The stored key is the entered text plus ".db"; entering "math" makes "math.db"
                // the current database and stores the display name under "math.db.name".
                SettingManager.setValue(USER_WORKSPACE_DATABASE.name, key.text.toString() + ".db")
                SettingManager.setValue(key.text.toString() + ".db" + ".name", name.text.toString())
                val value = SettingManager.getValue(USER_WORKSPACE_DATABASE_SET.name, setOf<String>())
                // Adding to a Set keeps one entry per key, so importing again under an existing
                // key does not list it twice in the picker.
                SettingManager.setValue(USER_WORKSPACE_DATABASE_SET.name, value + (key.text.toString() + ".db"))
                refresh()
            }
            dialog.show()
        }).show()
    }
}
