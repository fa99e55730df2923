/*
 * Builds an in-memory text log: the first add writes a device-info header from Build, each entry
 * then follows on its own line, and get returns the whole buffer.
 */
package com.zalbera.exercise.objects

import android.os.Build

object Logger {
    private val stringBuilder = StringBuilder()
    /**
     * Set only at the end of init, so the header is written once, ahead of the first entry.
     */
    private var initialized = false

    private fun init() {
        stringBuilder.append("==========Device Info==========").append("\n")
        stringBuilder.append("[VERSION]  :r 1659").append("\n")
        stringBuilder.append("[ID]       :${Build.ID}").append("\n")
        stringBuilder.append("[DISPLAY]  :${Build.DISPLAY}").append("\n")
        stringBuilder.append("[PRODUCT]  :${Build.PRODUCT}").append("\n")
        stringBuilder.append("[DEVICE]   :${Build.DEVICE}").append("\n")
        stringBuilder.append("[BOARD]    :${Build.BOARD}").append("\n")
        stringBuilder.append("[MANUFA...]:${Build.MANUFACTURER}").append("\n")
        stringBuilder.append("[HARDWARE] :${Build.HARDWARE}").append("\n")
        stringBuilder.append("[BOOT.]    :${Build.BOOTLOADER}").append("\n")
        stringBuilder.append("[MODEL]    :${Build.MODEL}").append("\n")
        stringBuilder.append("[BRAND]    :${Build.BRAND}").append("\n")
        stringBuilder.append("[API]      :${Build.VERSION.SDK_INT}").append("\n")
        // The ABI line shows the first supported ABI; the loop below adds the rest, indented, one
        // per line.
        stringBuilder.append("[ABI]      :").append(Build.SUPPORTED_ABIS[0] ?: "")
            .append("\n")
        Build.SUPPORTED_ABIS.forEachIndexed { index, abi ->
            if (index != 0) stringBuilder.append("            $abi").append("\n")
        }

        stringBuilder.append("==========User Activities==========").append("\n")

        initialized = true
    }

    fun add(obj: Any) {
        if (!initialized) init()
        stringBuilder.append(obj).append("\n")
    }

    /**
     * Returns a new String, so later adds do not change a text already returned.
     */
    fun get() = stringBuilder.toString()
}
