package com.zalbera.exercise.activities.exam

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import com.zalbera.exercise.R

/**
 * The question-page screen: the pages, the bottom bar and the user's background images.
 */
open class BaseCardActivity : AppCompatActivity() {
    lateinit var viewPager: ViewPager2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_new)
        viewPager = findViewById(R.id.viewPager)
        changeBackGround()
    }

    /**
     * Image/win_back_ground.img goes behind the pages and win_back_ground_bottom.img behind the
     * bottom bar; a missing file gives the layout's plain colour.
     */
    open fun changeBackGround() {
        val folder = getExternalFilesDir("Image")
        findViewById<View>(R.id.activity_test_new).background =
            Drawable.createFromPath("$folder/win_back_ground.img") ?: ColorDrawable(Color.WHITE)
        findViewById<View>(R.id.bottom_bar).background =
            Drawable.createFromPath("$folder/win_back_ground_bottom.img") ?: ColorDrawable(0xFFEEEEEE.toInt())
    }
}
