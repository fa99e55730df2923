/*
 * Offers setTheme(Context, Window), which returns without acting on either argument.
 */
package com.zalbera.exercise.objects

import android.content.Context
import android.view.Window

object Themer {
    fun setTheme(context: Context, window: Window) {
    }
}
