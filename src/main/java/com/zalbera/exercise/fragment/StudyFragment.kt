package com.zalbera.exercise.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zalbera.exercise.R
import com.zalbera.exercise.activities.exam.TestActivity
import com.zalbera.exercise.manager.SettingManager
import com.zalbera.exercise.objects.Preferences
import com.zalbera.exercise.objects.StudyType

/**
 * 刷题 tab: one row per question set, each opening TestActivity on its query. Without a current
 * bank it shows the import/download prompt.
 */
open class StudyFragment : Fragment() {
    private lateinit var panel: LinearLayout

    protected open val type = StudyType.STUDY
    protected open val sets = linkedMapOf(
        "判断题" to "select * from PD",
        "单选题" to "select * from DX",
        "多选题" to "select * from DD",
        "收藏" to "select * from PD where stars = 1 union all select * from DX where stars = 1 union all select * from DD where stars = 1"
    )

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_study_main_view, null)
        panel = view.findViewById(R.id.panel)
        return view
    }

    /**
     * Rebuilt on every resume, so a bank chosen elsewhere shows up on return.
     */
    @SuppressLint("InflateParams")
    override fun onResume() {
        super.onResume()
        panel.removeAllViews()
        if (SettingManager.getValue(Preferences.USER_WORKSPACE_DATABASE.name, "").isEmpty()) {
            panel.addView(noSubjectPrompt(layoutInflater))
            return
        }
        for ((title, sql) in sets) {
            val row = layoutInflater.inflate(R.layout.settings_item, null)
            row.findViewById<TextView>(R.id.textView).text = title
            row.setOnClickListener {
                startActivity(Intent(context, TestActivity::class.java).putExtra("TYPE", type.name).putExtra("SQL", sql))
            }
            panel.addView(row)
        }
    }
}
