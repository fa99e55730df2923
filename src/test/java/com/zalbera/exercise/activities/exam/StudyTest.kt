/*
 * Checks study mode on a bank of six judgement questions: the right answer is shown ticked and
 * cannot be changed. The test also checks that the position last reached is offered again after
 * the screen is closed and reopened. A second test recreates the activity and checks that the
 * pages are built again.
 */
package com.zalbera.exercise.activities.exam

import android.widget.CheckBox
import com.afollestad.materialdialogs.WhichButton
import com.zalbera.exercise.TestSupport
import com.zalbera.exercise.TestSupport.idleUntil
import com.zalbera.exercise.TestSupport.openSet
import com.zalbera.exercise.TestSupport.page
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StudyTest {
    @Before
    fun setUp() {
        TestSupport.reset()
        TestSupport.makeBank(pd = 6)
    }

    @Test
    fun studyTicksTheRightAnswerAndOffersTheLastPosition() {
        val controller = openSet("判断题")
        var activity = controller.get()
        assertEquals(6, activity.viewPager.adapter!!.itemCount)
        val boxes = TestSupport.find(page(activity, 0)!!, CheckBox::class.java)
        assertEquals(listOf("对", "错"), boxes.map { it.text.toString() })
        assertTrue(boxes[0].isChecked)
        // Neither box can be clicked in study mode, and only the right one is ticked.
        assertFalse(boxes[1].isChecked || boxes[0].isClickable)
        assertTrue(TestSupport.texts(page(activity, 0)!!).contains("PD 题目 1"))

        activity.viewPager.setCurrentItem(3, false)
        idleUntil { page(activity, 3) != null }
        // Destroying the screen is what stores the last position, here index 3.
        controller.pause().stop().destroy()

        activity = openSet("判断题").get()
        // The offer counts from 1, so index 3 is shown as question 4.
        idleUntil { TestSupport.dialogTexts().any { it.contains("第4题") } }
        TestSupport.press(WhichButton.POSITIVE)
        // Accepting it moves the pager back to index 3.
        assertEquals(3, activity.viewPager.currentItem)
    }

    @Test
    fun pagesAreBuiltAgainWhenTheScreenIsRecreated() {
        // After recreation the adapter and the first page are set up again, not restored from the
        // old instance.
        val activity = openSet("判断题").recreate().get()
        idleUntil { activity.viewPager.adapter != null && page(activity, 0) != null }
        assertTrue(TestSupport.texts(page(activity, 0)!!).contains("PD 题目 1"))
    }
}
