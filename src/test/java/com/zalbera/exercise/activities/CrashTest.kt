package com.zalbera.exercise.activities

import android.widget.Button
import android.widget.TextView
import com.zalbera.exercise.R
import com.zalbera.exercise.TestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class CrashTest {
    /** Stops the handler's exitProcess, which would end the test run. */
    private class NoExit : SecurityManager() {
        override fun checkPermission(perm: Permission) {}
        override fun checkExit(status: Int) = throw SecurityException("exit $status")
    }

    @Before
    fun setUp() {
        TestSupport.reset()
        @Suppress("DEPRECATION")
        System.setSecurityManager(NoExit())
    }

    @After
    fun tearDown() {
        @Suppress("DEPRECATION")
        System.setSecurityManager(null)
    }

    @Test
    fun uncaughtExceptionsAreLoggedAndOpenTheFeedbackScreen() {
        for (error in listOf(IllegalStateException("题库损坏"), NullPointerException())) {
            val main = TestSupport.main()
            Thread { throw error }.apply { start(); join() }
            val feedback = shadowOf(main).nextStartedActivity
            assertEquals(FeedbackActivity::class.java.name, feedback.component!!.className)
            assertTrue(feedback.getStringExtra("log")!!.contains(error.javaClass.name))
            assertTrue(File(TestSupport.app.filesDir, "CrashLog").listFiles()!!.single().readText().contains(error.javaClass.name))

            val screen = Robolectric.buildActivity(FeedbackActivity::class.java, feedback).setup().get()
            screen.findViewById<Button>(R.id.error).performClick()
            val log = Robolectric.buildActivity(ShowLogActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
            assertEquals(feedback.getStringExtra("log"), TestSupport.find(log.window.decorView, TextView::class.java).single().text.toString())
            screen.findViewById<Button>(R.id.restart).performClick()
            assertEquals(SplashActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
            assertTrue(screen.isFinishing)
            val again = Robolectric.buildActivity(FeedbackActivity::class.java, feedback).setup().get()
            again.findViewById<Button>(R.id.exit).performClick()
            assertTrue(again.isFinishing)
        }
    }
}
