package com.zalbera.exercise.objects

/**
 * Holds a shared integer code constant whose value is 4.
 */
object Codes {
    const val CHOOSE_BG_RESULT_CALLBACK = 4
}
