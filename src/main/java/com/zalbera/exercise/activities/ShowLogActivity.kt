package com.zalbera.exercise.activities

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the text passed as the "LOG" extra.
 */
class ShowLogActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ScrollView(this).apply {
            fitsSystemWindows = true
            addView(TextView(this@ShowLogActivity).apply {
                setTextIsSelectable(true)
                text = intent.getStringExtra("LOG")
            })
        })
    }
}
