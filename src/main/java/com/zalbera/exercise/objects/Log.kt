/*
 * Appends each tag:message line to Logger's buffer, then passes the same text to onLogUpdate when
 * one is set.
 */
package com.zalbera.exercise.objects

object Log {

    var onLogUpdate: Listener.OnLogUpdate? = null

    fun v(tag: String, msg: String) {
        Logger.add("$tag:$msg")
        onLogUpdate?.v("$tag:$msg")
    }

    fun e(tag: String, msg: String) {
        Logger.add("$tag:$msg")
        onLogUpdate?.e("$tag:$msg")
    }

    fun w(tag: String, msg: String) {
        Logger.add("$tag:$msg")
        onLogUpdate?.w("$tag:$msg")
    }
}
