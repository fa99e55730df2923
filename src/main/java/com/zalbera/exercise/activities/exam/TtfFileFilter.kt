/*
 * Accepts directories and any file whose name ends in ".ttf", ignoring case.
 */
package com.zalbera.exercise.activities.exam

import java.io.File

object TtfFileFilter : (File) -> Boolean {
    override fun invoke(it: File): Boolean {
        return it.isDirectory || it.name.endsWith(".ttf",true)
    }
}
