/*
 * Main settings menu. Setting builds the screen and toolbar, then this class fills the list with
 * one row per section, and each row opens another activity when tapped. Every row passes its own
 * title as the "ActivityName" extra, which Setting.onCreate uses as the toolbar title. Three rows
 * open the same ShowSettingsActivity and tell it which preference XML to show through the
 * "XMLResourceID" extra.
 */
package com.zalbera.exercise.activities.settings

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import com.zalbera.exercise.R

class SettingsActivity : Setting() {


    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate must run first because it sets the content view, and addList looks up
        // R.id.list inside that view.
        super.onCreate(savedInstanceState)
        addList()
    }

    private fun addList() {
        // Rows appear in the order they are added, because addView appends each one to the end of
        // the LinearLayout.
        val container = findViewById<LinearLayout>(R.id.list)
        // Each row has its own listener that names its target activity, so the title argument is
        // only forwarded, never used to choose where to go.
        container.addView(getItem("用户体验设置",
            object : OnClickListener {
                override fun onClick(title: String) {
                    startActivity(
                        Intent(this@SettingsActivity, AppExperienceActivity::class.java)
                            .putExtra("ActivityName", title)
                    )
                }
            }
        ))

        container.addView(getItem("题库设置",
                object : OnClickListener {
                    override fun onClick(title: String) {
                        startActivity(
                            Intent(this@SettingsActivity, QuestionLibActivity::class.java)
                                .putExtra("ActivityName", title)
                        )
                    }
                }
        ))

        container.addView(getItem("服务器设置",
            object : OnClickListener {
                override fun onClick(title: String) {
                    // This row, the next one and the developer row share one target activity; only
                    // the XML resource id differs, e.g. cloud_preferences here.
                    startActivity(
                        Intent(this@SettingsActivity, ShowSettingsActivity::class.java)
                            .putExtra("XMLResourceID", R.xml.cloud_preferences)
                            .putExtra("ActivityName", title)
                    )
                }
            }
        ))

        container.addView(getItem("下载与安装",
            object : OnClickListener {
                override fun onClick(title: String) {
                    startActivity(
                        Intent(this@SettingsActivity, ShowSettingsActivity::class.java)
                            .putExtra("XMLResourceID", R.xml.download_preferences)
                            .putExtra("ActivityName", title)
                    )
                }
            }
        ))

        container.addView(getItem("帮助文档",
            object : OnClickListener {
                override fun onClick(title: String) {
                    startActivity(
                        Intent(this@SettingsActivity, HelpActivity::class.java)
                            .putExtra("XMLResourceID", R.xml.cloud_preferences)
                            .putExtra("ActivityName", title)
                    )
                }
            }
        ))

        container.addView(
            getItem("权益介绍",
            object : OnClickListener {
                override fun onClick(title: String) {
                    startActivity(
                        Intent(this@SettingsActivity, ProDescActivity::class.java)
                            .putExtra("ActivityName", title)
                    )
                }
            },
            showImage = true
        ))

        // Added last, so this row sits at the bottom of the list.
        container.addView(getItem("开发者选项",
            object : OnClickListener {
                override fun onClick(title: String) {
                    startActivity(
                        Intent(this@SettingsActivity, ShowSettingsActivity::class.java)
                            .putExtra("XMLResourceID", R.xml.developer_preferences)
                            .putExtra("ActivityName", title)
                    )
                }
            }
        ))
    }}
