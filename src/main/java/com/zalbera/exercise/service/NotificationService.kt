/*
 * Runs as a started service that reacts to intents whose action is the media-style action. It
 * reads the "options" extra and does one of two things: for "action_play" it posts the playing
 * form of the media notification and starts the shared player, and for "action_pause" it posts the
 * paused form and pauses the player. The system notification manager is fetched once, in onCreate,
 * and is then used for every later command.
 */
package com.zalbera.exercise.service

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.zalbera.exercise.manager.MediaManager
import com.zalbera.exercise.manager.NotificationManager as MediaNotificationManager

class NotificationService : Service() {
    /**
     * Set in onCreate, which the system runs before any onStartCommand, so the !! uses below
     * always find it set.
     */
    private var mNM: NotificationManager? = null

    override fun onCreate() {
        super.onCreate()
        mNM =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only the media-style action does anything; every call still returns START_STICKY, so the
        // system restarts the service after killing it, with a null intent.
        if (null != intent?.action && "com.zalbera.exercise.service.ACTION_MEDIA_STYLE" == intent.action)
            dealWithActionMediaStyle(intent)

        return START_STICKY
    }

    private fun dealWithActionMediaStyle(intent: Intent) {
        // Any other or missing "options" value does nothing. In both branches the NAME extra falls
        // back to "unknown" when it is absent.
        when (intent.getStringExtra("options")) {
            "action_play" -> {
                val name = intent.getStringExtra("NAME") ?: "unknown"
                // True selects the playing form of the notification and false the paused form. The
                // notification is posted before the player changes state.
                MediaNotificationManager.sendMediaStyleNotification(this, mNM!!, true, name)
                MediaManager.mediaPlayer.start()
            }
            "action_pause" -> {
                val name = intent.getStringExtra("NAME") ?: "unknown"
                MediaNotificationManager.sendMediaStyleNotification(this, mNM!!, false, name)
                MediaManager.mediaPlayer.pause()
            }
        }
    }

    /**
     * Returning null means clients can only start this service, never bind to it.
     */
    override fun onBind(intent: Intent): IBinder? = null
}
