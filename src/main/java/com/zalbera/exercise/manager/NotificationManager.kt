/*
 * Registers the silent notification channel and posts the app's single media-style notification,
 * whose body and one button both start NotificationService with ACTION_MEDIA_STYLE. On API 26+
 * createAllNotificationChannels must run before sendMediaStyleNotification, because that branch
 * posts to the "media" channel. Only the button's intent carries EXTRA_OPTIONS, telling the
 * service to play or pause, plus the name under "NAME". Every post reuses
 * NOTIFICATION_MEDIA_STYLE, so each call replaces the earlier notification instead of adding
 * another.
 */
package com.zalbera.exercise.manager

import android.app.Notification
import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build

import com.zalbera.exercise.R
import com.zalbera.exercise.service.NotificationService

object NotificationManager {
    /**
     * The Intent action NotificationService receives from both pending intents built below.
     */
    const val ACTION_MEDIA_STYLE = "com.zalbera.exercise.service.ACTION_MEDIA_STYLE"
    private const val MEDIA = "media"
    /**
     * Fixed notification id: posting again with it replaces the shown notification.
     */
    const val NOTIFICATION_MEDIA_STYLE = 6
    const val EXTRA_OPTIONS = "options"
    const val MEDIA_STYLE_ACTION_PLAY = "action_play"
    const val MEDIA_STYLE_ACTION_PAUSE = "action_pause"

    fun createAllNotificationChannels(context: Context){
        // Channel APIs exist only from API 26, so on older versions nothing is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            manager.createNotificationChannels(listOf(
                NotificationChannel(MEDIA, context.getString(R.string.channel_media), android.app.NotificationManager.IMPORTANCE_DEFAULT).apply {
                    // With no sound and no vibration, posts on this channel stay silent.
                    setSound(null, null)
                    vibrationPattern = null
                }
            ))
        }
    }

    fun sendMediaStyleNotification(context: Context?, nm: android.app.NotificationManager, isPlaying: Boolean, name: String){
        // Request code 0 and no flags: tapping the body sends the bare action without
        // EXTRA_OPTIONS.
        val contentIntent = PendingIntent.getService(context, 0, Intent(context, NotificationService::class.java).apply {
            action = ACTION_MEDIA_STYLE
        }, 0)
        val action = Notification.Action.Builder(
            Icon.createWithResource(context,
                if (isPlaying)
                    R.drawable.ic_pause_circle_filled_black_24dp
                else
                    R.drawable.ic_play_circle_filled_black_24dp
            ),
            if (isPlaying) "PAUSE" else "PLAY",
            // Its own request code keeps it apart from contentIntent, whose Intent matches this one
            // but for the extras.
            PendingIntent.getService(context, 1, Intent(context, NotificationService::class.java).apply {
                action = ACTION_MEDIA_STYLE
                // The button asks for the opposite of the current state: while playing it sends
                // MEDIA_STYLE_ACTION_PAUSE, otherwise MEDIA_STYLE_ACTION_PLAY. FLAG_UPDATE_CURRENT
                // on request code 1 replaces these extras on each call.
                putExtra(EXTRA_OPTIONS, if (isPlaying) MEDIA_STYLE_ACTION_PAUSE else MEDIA_STYLE_ACTION_PLAY)
                putExtra("NAME", name)
            }, PendingIntent.FLAG_UPDATE_CURRENT)
        ).build()
        // Index 0 is the only action, so that button is shown in the collapsed view.
        val style = Notification.MediaStyle()
            .setShowActionsInCompactView(0)

        // The API 26+ builder needs the channel id and also marks the notification ongoing. The
        // older branch uses addAction, a different small icon, and is not ongoing.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
            nm.notify(
                NOTIFICATION_MEDIA_STYLE,
                Notification.Builder(context, MEDIA)
                    .setSmallIcon(R.drawable.ic_launcher_foreground)
                    .setContentTitle("已开启刷题白噪音")
                    .setContentText(name)
                    .setOngoing(true)
                    .setShowWhen(true)
                    .setContentIntent(contentIntent)
                    .setActions(action)
                    .setStyle(style)
                    .build()
            )
        else
            nm.notify(
                NOTIFICATION_MEDIA_STYLE, Notification.Builder(context)
                    .setSmallIcon(R.mipmap.logo)
                    .setContentTitle("已开启刷题白噪音")
                    .setContentText(name)
                    .addAction(action)
                    .setContentIntent(contentIntent)
                    .setShowWhen(true)
                    .setStyle(style)
                    .build()
            )
    }
}
