/*
 * Holds shared string key constants; each one's value equals its own name.
 */
package com.zalbera.exercise.objects

object ExtraType {
    const val ResourceID = "ResourceID"
    const val XMLResourceID = "XMLResourceID"

    const val LinkUrl = "LinkUrl"
    const val LinkText = "LinkText"
    const val ActivityName = "ActivityName"
}
