/*
 * Shows the crash feedback screen with three buttons. Exit closes it, and restart opens
 * SplashActivity and then closes it. Error opens ShowLogActivity and passes on the "log" extra
 * from the crash handler under the key "LOG".
 */
package com.zalbera.exercise.activities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.zalbera.exercise.R

class FeedbackActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        window.statusBarColor = Color.parseColor("#82d7c7")
        val exit: Button = findViewById(R.id.exit)
        val error: Button = findViewById(R.id.error)
        val restart: Button = findViewById(R.id.restart)
        exit.setOnClickListener { finish() }
        restart.setOnClickListener {
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
        }
        // The extra is read when the button is clicked; if it was never set, null is passed on.
        error.setOnClickListener {
            startActivity(
                Intent(
                    this,
                    ShowLogActivity::class.java
                ).putExtra("LOG", intent.getStringExtra("log"))
            )
        }
    }
}
