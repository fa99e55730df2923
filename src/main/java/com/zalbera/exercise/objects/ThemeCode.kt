/*
 * Integer codes 0, 1 and 2 identifying three themes.
 */
package com.zalbera.exercise.objects

object ThemeCode {
    const val THEME_DEFAULT = 0
    const val THEME_DARK = 1
    const val THEME_BILIBILI = 2
}
