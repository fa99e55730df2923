package com.zalbera.exercise

import android.content.Intent
import android.os.Looper
import androidx.viewpager.widget.ViewPager
import com.zalbera.exercise.activities.MainActivity
import com.zalbera.exercise.activities.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherReachesMainActivityWithThreeTabs() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val pager = main.findViewById<ViewPager>(R.id.ViewPager)
        assertEquals(listOf("刷题", "模拟", "错题"), (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it) })
    }
}
