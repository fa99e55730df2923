/*
 * Lists past test runs from the workspace database, newest first, or shows an import/download
 * prompt when there is nothing to list. onCreateView and onResume both call refreshUI, which
 * clears the panel and rebuilds it from the history table, so new records appear when the user
 * returns. Each row becomes a card that opens TestActivity in VIEW mode on that run's own table.
 */
package com.zalbera.exercise.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.database.sqlite.SQLiteException
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.zalbera.exercise.R
import com.zalbera.exercise.activities.ParseExcelActivity
import com.zalbera.exercise.activities.exam.TestActivity
import com.zalbera.exercise.activities.settings.DownloadActivity
import com.zalbera.exercise.manager.DatabaseManager
import com.zalbera.exercise.manager.SettingManager
import com.zalbera.exercise.objects.Preferences
import com.zalbera.exercise.objects.StudyType
import com.zalbera.sdk.database.DataBase

import java.text.SimpleDateFormat
import java.util.Date

class HistoryFragment : Fragment() {
    /**
     * panel and inflater are set in onCreateView and then reused by refreshUI, so refreshUI must
     * not run before onCreateView.
     */
    private lateinit var panel: LinearLayout
    private lateinit var inflater: LayoutInflater

    @SuppressLint("InflateParams")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        this.inflater = inflater
        val view = inflater.inflate(R.layout.fragment_study_main_view, null)
        panel = view.findViewById(R.id.panel)
        refreshUI()
        return view
    }

    @SuppressLint("Range", "InflateParams")
    private fun refreshUI() {
        panel.removeAllViews()
        // The file sits in the app's external Database directory under the workspace name from
        // settings. A SQLiteException on open is treated like having no bank. The !! throws if the
        // fragment has no context.
        val db = try { DataBase(
            context?.getExternalFilesDir("Database")!!.path
                    + "/"
                    + SettingManager.getValue(Preferences.USER_WORKSPACE_DATABASE.name, "")
        ) } catch (e: SQLiteException) { null }
        // An empty workspace name, a bank file that can't be opened or a missing history table
        // falls through to the import/download prompt.
        if ( SettingManager.getValue(Preferences.USER_WORKSPACE_DATABASE.name, "").isNotEmpty() && db != null && DatabaseManager.isTableExist("history", db)) {
            // Rows are read by column name: time, table_name, score and lasts.
            val cursor = db.rawQuery("select * from history ORDER BY time desc")
            if (cursor.count != 0) {
                while (cursor.moveToNext()) {
                    panel.addView(getItem(inflater, arrayOf(
                        cursor.getString(cursor.getColumnIndex("time")),
                        cursor.getString(cursor.getColumnIndex("table_name")),
                        cursor.getString(cursor.getColumnIndex("score")),
                        cursor.getString(cursor.getColumnIndex("lasts"))
                    )))
                }
                // Once rows are shown the prompt is skipped, so this early return has to close
                // both the cursor and the database itself.
                cursor.close()
                db.close()
                return
            }
            cursor.close()
        }
        // An existing but empty history table also ends up here.
        db?.close()
        panel.addView(noSubjectPrompt(inflater))
    }


    @SuppressLint("SetTextI18n", "SimpleDateFormat", "InflateParams")
    private fun getItem(layoutInflater: LayoutInflater, list: Array<String?>):View{
        val view = layoutInflater.inflate(R.layout.view_history_item, null)
        view.findViewById<TextView>(R.id.textView1).text =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(list[0]!!.toLong()))
        view.findViewById<TextView>(R.id.textView2).text = ("index:" + list[1])
        view.findViewById<TextView>(R.id.textView).text = (list[2] + "分")
        val moreView = view.findViewById<ConstraintLayout>(R.id.layout)
        // The query reads every row of the table named in that run's table_name column.
        moreView.setOnClickListener { startActivity(
            Intent(activity, TestActivity::class.java).putExtra(
            "TYPE",
            StudyType.VIEW.name
        ).putExtra(
            "SQL",
            "select * from " + list[1]
        )) }
        return view
    }

    override fun onResume() {
        super.onResume()
        refreshUI()
    }
}

/**
 * The prompt shown without a bank or history: its buttons open the Excel import and the download
 * screen.
 */
@SuppressLint("InflateParams")
internal fun Fragment.noSubjectPrompt(inflater: LayoutInflater): View {
    val view = inflater.inflate(R.layout.view_no_subject_notify, null)
    view.findViewById<Button>(R.id._button4).setOnClickListener {
        startActivity(Intent(context, ParseExcelActivity::class.java).putExtra("ActivityName", "导入本地Excel"))
    }
    view.findViewById<Button>(R.id._button3).setOnClickListener {
        startActivity(Intent(context,DownloadActivity::class.java).putExtra("ActivityName","下载题库"))
    }
    return view
}
