/*
 * Grades the current test on a background thread. It walks every row of the index's cursor and
 * compares AnswerManager's answer for that position with the row's Result column, adding one point
 * per match. Each wrong row is copied into a newly created table with a random name. It then
 * writes a history row pointing to that table and posts the score dialog to the activity's
 * handler.
 */
package com.zalbera.exercise.activities.exam

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.zalbera.exercise.manager.AnswerManager
import com.zalbera.exercise.manager.DatabaseManager
import com.zalbera.exercise.objects.Log
import com.zalbera.exercise.objects.Unities

class CheckThread(
    private val index: TestActivity.Index,
    private val progressDialog: MaterialDialog
) : Thread() {
    override fun run() {
        val activity = index.activity
        // pick a random table name that is not taken yet
        var mTableName: String = Unities.getRandomName(7)
        // Names are drawn again until one is not already taken, so the new table never collides
        // with an existing one.
        while (DatabaseManager.isTableExist(mTableName)) mTableName = Unities.getRandomName(7)
        activity.database.execSQL("create table $mTableName(" + "Topic" + " text," + "OptionList" + " text," + "Result" + " text," + "mResult" + " text)")
        var score = 0f
        // Moving to -1 places the cursor before the first row, so the loop starts at row 0
        // whatever row it was on before.
        index.cursor!!.moveToPosition(-1)
        while (index.cursor!!.moveToNext()) {
            // Stored answers are keyed by cursor position, so row n is graded against answer n.
            val result = AnswerManager[index.cursor!!.position]
            val trueAnswer = index.cursor!!.getString(index.cursor!!.getColumnIndex("Result"))
            // This is an exact string comparison, so "AB" against "AB" scores but "BA" against
            // "AB" does not. Two nulls count as equal.
            if (result == trueAnswer) {
                Log.v("第" + (index.cursor!!.position + 1) + "题", "对")
                // Each match adds 1, so 3 correct rows give 3.0.
                score += 1f
            } else {
                Log.e("第" + (index.cursor!!.position + 1) + "题", "你的答案:$result=>$trueAnswer")
                // single quotes are doubled so the text stays inside the SQL literals; a missing
                // option list (true/false) stays NULL
                activity.database.execSQL(
                    "insert into " + mTableName + " values('" + index.cursor!!.getString(index.cursor!!.getColumnIndex("Topic"))?.replace("'", "''") + "'," + index.cursor!!.getString(
                        index.cursor!!.getColumnIndex("OptionList")
                    )?.let { "'" + it.replace("'", "''") + "'" } + ",'" + trueAnswer?.replace("'", "''") + "','" + result?.replace("'", "''") + "')"
                )
            }
        }
        // The score is written as its float text, for example "3.0", next to the timestamp and the
        // name of the wrong-answer table.
        activity.database.execSQL("insert into history values('" + System.currentTimeMillis() + "','" + mTableName + "','" + score + "','not available yet')")
        // The dialog work is posted to the activity's handler rather than run on this worker
        // thread.
        activity.handler.post {
            progressDialog.cancel()
            val dialog = MaterialDialog(activity)
            // Since back and outside touches are disabled, the only way out is the button that
            // finishes the activity.
            dialog.cancelable(false)
            dialog.cancelOnTouchOutside(false)
            dialog.title(text = "成绩")
            dialog.listItems(
                items = arrayListOf(
                    "判断题：1分/题",
                    "单选题：1分/题",
                    "多选题：1分/题",
                    "得分：${score}分"
                )
            )
            dialog.positiveButton(text = "完成") {
                activity.finish()
            }
            dialog.show()
        }
    }

}
