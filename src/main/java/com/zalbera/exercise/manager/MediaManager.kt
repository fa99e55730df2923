package com.zalbera.exercise.manager

import android.media.MediaPlayer

/**
 * Holds the white-noise player shared by the question pages and NotificationService.
 */
object MediaManager {
    lateinit var mediaPlayer: MediaPlayer

    fun init() {
        mediaPlayer = MediaPlayer()
    }
}
