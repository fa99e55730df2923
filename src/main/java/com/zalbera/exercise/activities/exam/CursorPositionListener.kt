/*
 * Dialog callback that jumps the activity's view pager, without animation, to the page number in
 * the position column of the cursor's current row.
 */
package com.zalbera.exercise.activities.exam

import android.database.Cursor
import com.afollestad.materialdialogs.MaterialDialog

internal class CursorPositionListener(private val activity: TestActivity, private val cursor: Cursor) : ((MaterialDialog) -> Unit) {
    override fun invoke(dialog: MaterialDialog) {
        activity.viewPager
            .setCurrentItem(cursor.getInt(cursor.getColumnIndex("position")), false)
    }
}
