/*
 * Opens a bottom-sheet input dialog prefilled with activity.index's note and saves the edited text
 * back through index.saveNote.
 */
package com.zalbera.exercise.activities.exam

import android.util.Base64
import android.view.View
import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.input.getInputField
import com.afollestad.materialdialogs.input.input
import com.zalbera.exercise.objects.Log

internal class EditNoteClickListener(private val activity: TestActivity) : View.OnClickListener {
    override fun onClick(p0: View?) {
        activity.handler.postDelayed({
            MaterialDialog(activity, BottomSheet(LayoutMode.WRAP_CONTENT)).show {
                title(text = "添加/编辑笔记")
                Log.v("编辑笔记",activity.index.noteBook ?: "null")
                // Notes are stored Base64-encoded, and a null note is treated as empty; flag 0 is
                // Base64.DEFAULT.
                input(prefill = String(Base64.decode(activity.index.noteBook ?: "", 0)))
                positiveButton(text = "保存") {
                    // The text is turned into bytes with the platform default charset and encoded
                    // with Base64.DEFAULT, the reverse of the decode used for the prefill.
                    activity.index.saveNote(Base64.encodeToString(this.getInputField().text.toString().toByteArray(),0))
                }
            }
        }, 200L)
    }
}
