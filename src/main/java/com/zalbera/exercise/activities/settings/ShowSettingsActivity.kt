package com.zalbera.exercise.activities.settings

import android.os.Bundle
import com.zalbera.exercise.R

/**
 * Shows the preference XML passed as "XMLResourceID".
 */
class ShowSettingsActivity : Setting() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportFragmentManager.beginTransaction()
            .replace(R.id.settings, SettingsFragment(intent.getIntExtra("XMLResourceID", 0))).commit()
    }
}
