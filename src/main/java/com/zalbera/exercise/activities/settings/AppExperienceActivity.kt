/*
 * Settings screen that loads the preferences from ue_preferences into the settings container and
 * adds one list row that opens DownloadBgmActivity.
 */
package com.zalbera.exercise.activities.settings

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import com.zalbera.exercise.R

class AppExperienceActivity : Setting() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportFragmentManager.beginTransaction().replace(R.id.settings, SettingsFragment(R.xml.ue_preferences)).commit()

        findViewById<LinearLayout>(R.id.list).addView(getItem("下载白噪音", object : OnClickListener {
            override fun onClick(title: String) {
                // The clicked row's title is passed on as "ActivityName".
                startActivity(Intent(this@AppExperienceActivity, DownloadBgmActivity::class.java).putExtra("ActivityName",title))
            }
        }))
    }

}
