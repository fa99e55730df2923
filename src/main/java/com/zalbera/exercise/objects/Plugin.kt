/*
 * Holds two package-name string constants under short names.
 */
package com.zalbera.exercise.objects

// 组建
object Plugin {
    const val poi = "com.zalbera.poi.android"
    const val imagePicker = "com.zalbera.rx.imagepicker"
}
