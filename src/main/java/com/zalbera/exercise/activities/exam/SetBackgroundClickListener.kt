/*
 * Shows a dialog about choosing a background image. Its positive button launches an image picker
 * whose result reaches the activity under CHOOSE_BG_RESULT_CALLBACK. Its negative button deletes
 * both stored background files and asks the activity to redraw its background.
 */
package com.zalbera.exercise.activities.exam

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.zalbera.exercise.objects.Codes
import org.beahugs.imagepicker.utils.ImageSelector
import java.io.File

internal class SetBackgroundClickListener(private val activity: TestActivity) : View.OnClickListener {
    override fun onClick(p0: View?) {
        activity.handler.postDelayed({
            MaterialDialog(activity).show {
                title(text = "设置刷题背景图")
                message(text = "为了更好的显示效果请选择/截图一张大小为你屏幕大小的图片")
                positiveButton(text = "了解") {
                    // Called before the builder below starts the picker.
                    ImageSelector.preload(activity)
                    // Picker options come from the activity's intent. The defaults are a single
                    // image, no camera and no crop. The request code must match the activity's
                    // result handling.
                    ImageSelector.builder()
                        .useCamera(activity.intent.getBooleanExtra("useCamera", false))
                        .setCrop(activity.intent.getBooleanExtra("setCrop", false))
                        .setCropRatio(activity.intent.getFloatExtra("setCropRatio", 1.0f))
                        .setSingle(activity.intent.getBooleanExtra("setSingle", true)).canPreview(true)
                        .setMaxSelectCount(activity.intent.getIntExtra("setMaxSelectCount", 9)).setFileType(0)
                        .start(activity, Codes.CHOOSE_BG_RESULT_CALLBACK)

                }
                // Clearing removes both the main image and the bottom image; File.delete returns
                // false rather than throwing when a file is absent, so clearing with no image set
                // still reaches changeBackGround.
                negativeButton(text = "清除") {
                    File("${activity.getExternalFilesDir("Image")}/win_back_ground.img").delete()
                    File("${activity.getExternalFilesDir("Image")}/win_back_ground_bottom.img").delete()
                    // Runs after both deletions, so the activity sees the files already gone.
                    activity.changeBackGround()
                }
            }
        },200L)

    }
}
