/*
 * Checks the mock exam built from a bank of 25 judgement, 65 single-choice and 25 of a third
 * question type. tick() moves the pager, waits for the page, and clicks an option. Handing in, and
 * running out of time, both grade the answers and write a history row plus a table of wrong
 * answers into the bank file. The tests then read that file directly with SQLiteDatabase, and also
 * check that an exam that is left, or already handed in, stops its timer.
 */
package com.zalbera.exercise.activities.exam

import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.widget.CheckBox
import com.afollestad.materialdialogs.WhichButton
import com.zalbera.exercise.R
import com.zalbera.exercise.TestSupport
import com.zalbera.exercise.TestSupport.dialogTexts
import com.zalbera.exercise.TestSupport.idleUntil
import com.zalbera.exercise.TestSupport.page
import com.zalbera.exercise.objects.QuestionType
import com.zalbera.exercise.objects.Unities
import com.zalbera.exercise.view.TimerTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExamTest {
    private lateinit var bank: File

    @Before
    fun setUp() {
        TestSupport.reset()
        // The counts are larger than the exam draws, so the draw is a subset of the bank.
        bank = TestSupport.makeBank(pd = 25, dx = 65, dd = 25)
    }

    /**
     * Pages are built lazily, so the click waits until the page at that position exists and then
     * clicks the first checkbox whose text starts with the given prefix.
     */
    private fun tick(activity: TestActivity, position: Int, text: String) {
        activity.viewPager.setCurrentItem(position, false)
        idleUntil { page(activity, position) != null }
        TestSupport.find(page(activity, position)!!, CheckBox::class.java).first { it.text.startsWith(text) }.performClick()
        TestSupport.idle()
    }

    @Test
    fun examDrawsGradesAndSavesTheWrongAnswers() {
        val activity = TestSupport.openSet("模拟考试", tab = 1).get()
        assertEquals(100, activity.viewPager.adapter!!.itemCount)
        // The 100 questions split 20, 60 and 20 over the QuestionType values in declaration order.
        assertEquals(listOf(20, 60, 20), QuestionType.values().map { type ->
            (0 until 100).count { Unities.getQuestionType(activity.index[it].answer) == type }
        })
        // The first 20 positions are judgement questions, which hold an empty option list in
        // memory.
        assertTrue((0 until 20).all { activity.index[it].answer in listOf("Y", "N") && activity.index[it].optionList == "" })
        val right = if (activity.index[0].answer == "Y") "对" else "错"
        tick(activity, 0, right)
        // Ticks the opposite of the right answer, so question 1 is answered wrongly.
        tick(activity, 1, if (activity.index[1].answer == "Y") "错" else "对")
        tick(activity, 20, "甲")
        TestSupport.later()
        // Answering at position 20 enters the single-choice block, and a notice says the type has
        // changed.
        assertTrue(TestSupport.texts(activity.window.decorView).contains("已经切换到单选题了哦"))

        activity.findViewById<View>(R.id.imageView7).performClick()
        TestSupport.later()
        idleUntil { dialogTexts().contains("得分：2.0分") }
        SQLiteDatabase.openDatabase(bank.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            val history = db.rawQuery("select table_name, score from history", null)
            assertTrue(history.moveToFirst())
            assertEquals("2.0", history.getString(1))
            val wrong = db.rawQuery("select mResult from ${history.getString(0)}", null)
            // 98 saved rows mean two answers counted as right: question 0 and the "甲" pick at
            // position 20.
            assertEquals(98, wrong.count)
            // Of those 98 rows, 97 were never answered and hold the text "null"; the one other row
            // is the wrong tick on question 1.
            assertEquals(97, generateSequence { if (wrong.moveToNext()) wrong.getString(0) else null }.count { it == "null" })
            // 19 judgement rows are wrong or unanswered, which is 20 minus the one right answer;
            // in the database their OptionList is NULL, not empty.
            assertEquals(19, db.rawQuery("select * from ${history.getString(0)} where Result in ('Y', 'N') and OptionList is null", null).count)
        }
        TestSupport.press(WhichButton.POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun handingInOrLeavingStopsTheTimer() {
        // An exam that was handed in with nothing answered scores 0.0.
        val handedIn = TestSupport.openSet("模拟考试", tab = 1).get()
        handedIn.findViewById<View>(R.id.imageView7).performClick()
        TestSupport.later()
        idleUntil { dialogTexts().contains("得分：0.0分") }
        val left = TestSupport.openSet("模拟考试", tab = 1)
        // The second exam is left by destroying it, without handing it in.
        left.pause().stop().destroy()
        // Both timers are set close to zero; neither may hand in again once it runs out.
        for (activity in listOf(handedIn, left.get())) activity.findViewById<TimerTextView>(R.id.textView1).millisSecond = 1000
        Thread.sleep(2500)
        TestSupport.later()
        // Only the first hand-in showed a grading dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().count { TestSupport.texts(it.window!!.decorView).contains("改卷") })
        SQLiteDatabase.openDatabase(bank.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            assertEquals(1, db.rawQuery("select * from history", null).count)
        }
    }

    @Test
    fun runningOutOfTimeHandsIn() {
        val activity = TestSupport.openSet("模拟考试", tab = 1).get()
        // With one second left, the exam hands itself in when the timer runs out and shows the
        // score dialog.
        activity.findViewById<TimerTextView>(R.id.textView1).millisSecond = 1000
        idleUntil { dialogTexts().contains("得分：0.0分") }
    }
}
