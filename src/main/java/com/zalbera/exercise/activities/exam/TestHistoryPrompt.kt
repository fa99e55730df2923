/*
 * Runnable that shows a dialog naming the question the cursor's "position" column records, shown
 * to the user as that value plus one, and whose confirm button moves the activity's pager to that
 * raw position.
 */
package com.zalbera.exercise.activities.exam

import android.database.Cursor
import com.afollestad.materialdialogs.MaterialDialog

internal class TestHistoryPrompt(private val activity: TestActivity, private val cursor: Cursor) : Runnable {
    override fun run() {
        val dialog = MaterialDialog(activity)
        dialog.title(text = "浏览历史")
        dialog.message(text = "发现上次刷到第" + (cursor.getInt(cursor.getColumnIndex("position")) + 1) + "题,是否跳转")
        // The cursor is read again when the button is clicked, so it must still be open and on the
        // same row until then.
        dialog.positiveButton(text = "跳转", click = {
            activity.viewPager.currentItem = cursor.getInt(cursor.getColumnIndex("position"))
        })
        dialog.show()
    }
}
