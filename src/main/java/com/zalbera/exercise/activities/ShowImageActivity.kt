/*
 * Shows one image full screen, loaded with Picasso from the "ResourceID" int extra or a default
 * mipmap. When the starting intent carries "LinkUrl", an indefinite Snackbar offers an action that
 * opens that URL with ACTION_VIEW, with "LinkText" as its message if present.
 */
package com.zalbera.exercise.activities

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.snackbar.Snackbar
import com.zalbera.exercise.R
import com.squareup.picasso.Picasso

class ShowImageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_image)
        window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            var flag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            // The light status bar flag exists from Android M on; below M no flags are set on the
            // decor view, only the translucent status flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flag = flag or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                decorView.systemUiVisibility = flag
            }
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Hides the status and navigation bars on the layout view; the sticky immersive flag lets
        // bars that were swiped in hide again on their own.
        findViewById<ConstraintLayout>(R.id.constraintLayout).systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LOW_PROFILE
        if (intent.hasExtra("LinkUrl")) {
            Snackbar.make(
                findViewById<ConstraintLayout>(R.id.constraintLayout),
                intent.getStringExtra("LinkText") ?: "发现可用帮助链接",
                Snackbar.LENGTH_INDEFINITE
            ).setAction("打开") {
                // A failure to open the link, such as no app handling the URI, is printed instead
                // of crashing.
                try {
                    val content_url = Uri.parse(intent.getStringExtra("LinkUrl"))
                    // This local intent shadows the activity's intent for the rest of the block.
                    val intent = Intent(Intent.ACTION_VIEW, content_url)
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }.show()
        }
        Picasso.get().load(intent.getIntExtra("ResourceID", R.mipmap.app_head_1)).into(findViewById<ImageView>(R.id.imageView))
    }
}
