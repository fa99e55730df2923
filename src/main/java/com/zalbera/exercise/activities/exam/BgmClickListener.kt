/*
 * Shows a bottom-sheet chooser of background audio 200 ms after a click, using the list that
 * activity.getAllBGM fills into activity.bgms. Picking an entry resets the shared MediaManager
 * player, loads that file from the app's external "BGM" directory, starts it and posts the media
 * notification again. The negative and neutral buttons open the download and settings screens,
 * passing a title through the "ActivityName" extra.
 */
package com.zalbera.exercise.activities.exam

import android.content.Intent
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.list.listItems
import com.zalbera.exercise.activities.settings.AppExperienceActivity
import com.zalbera.exercise.activities.settings.DownloadBgmActivity
import com.zalbera.exercise.manager.MediaManager
import com.zalbera.exercise.manager.NotificationManager

class BgmClickListener(private val activity: TestActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.handler.postDelayed({ ->
            val dialog = MaterialDialog(activity, BottomSheet())
            // The list is emptied first, so entries from an earlier opening stay only if getAllBGM
            // adds them again.
            activity.bgms.clear()
            activity.getAllBGM()
            // With no files, listItems is skipped and the dialog shows only its title and the
            // three buttons.
            if (activity.bgms.isNotEmpty()) dialog.listItems(items = activity.bgms) { _, _, text ->
                if (MediaManager.mediaPlayer.isPlaying) {
                    MediaManager.mediaPlayer.stop()
                }
                // Reset returns the player to idle from any state, paused or stopped too, which
                // setDataSource requires before loading another file.
                MediaManager.mediaPlayer.reset()
                // When the track ends, the player starts again and turns looping on, so the chosen
                // file keeps repeating.
                MediaManager.mediaPlayer.setOnCompletionListener { mp ->
                    mp.start()
                    mp.isLooping = true
                }
                // The path is the external "BGM" directory plus the picked item's text, so the
                // list entries must be bare file names in that directory.
                MediaManager.mediaPlayer.setDataSource("${activity.getExternalFilesDir("BGM")}/$text")
                // prepare() loads the file synchronously before start(), so playback begins only
                // once the data source is ready.
                MediaManager.mediaPlayer.prepare()
                MediaManager.mediaPlayer.start()
                // The media notification is cleared before the new one is posted.
                activity.mNM.cancel(NotificationManager.NOTIFICATION_MEDIA_STYLE)
                NotificationManager.sendMediaStyleNotification(
                    activity,
                    activity.mNM,
                    true,
                    text.toString()
                )
            }
            dialog.title(text = "选择白噪音")
            // This button has no callback; playback is started by tapping a list item, not by this
            // button.
            dialog.positiveButton(text = "选择")
            dialog.negativeButton(
                text = "下载"
            ) {
                activity.startActivity(
                    Intent(
                        activity,
                        DownloadBgmActivity::class.java
                    ).putExtra("ActivityName", "下载白噪音")
                )
            }
            dialog.neutralButton(text = "设置") {
                activity.startActivity(
                    Intent(
                        activity,
                        AppExperienceActivity::class.java
                    ).putExtra("ActivityName", "用户体验设置")
                )
            }
            dialog.show()
        }, 200)
    }
}
