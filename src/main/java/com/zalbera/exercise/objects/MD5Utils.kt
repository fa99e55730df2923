package com.zalbera.exercise.objects

import java.security.MessageDigest

object MD5Utils {
    /**
     * Lower-case hex MD5 of the UTF-8 bytes, 32 characters.
     */
    fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
