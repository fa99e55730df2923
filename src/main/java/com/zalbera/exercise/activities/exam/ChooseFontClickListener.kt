/*
 * Lets the user pick a font file in a file-chooser dialog, copies it into the app's Font folder as
 * main.ttf, then shows a short toast.
 */
package com.zalbera.exercise.activities.exam

import android.view.View
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.fileChooser
import com.zalbera.exercise.objects.Unities

internal class ChooseFontClickListener(private val activity: TestActivity) : View.OnClickListener {
    override fun onClick(p0: View?) {
        activity.handler.postDelayed({
            // The chooser lists only files accepted by TtfFileFilter.
            MaterialDialog(activity).fileChooser(context = activity,filter = TtfFileFilter){ _, file ->
                Unities.copyFile(file.path, "${activity.getExternalFilesDir("Font")}/main.ttf",false)
                Toast.makeText(activity,"切换字体在滑动切换几题后生效",Toast.LENGTH_SHORT).show()
            }.show()
        },200L)
    }
}
