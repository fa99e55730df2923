/*
 * Forwards log messages to activity.log through the activity's handler, so view updates run on the
 * handler's thread: v and i call add, w calls test, and e calls err. Each call then scrolls the sv
 * ScrollView to its end.
 */
package com.zalbera.exercise.activities.exam

import android.view.View
import android.widget.ScrollView
import com.zalbera.exercise.R
import com.zalbera.exercise.objects.Listener

internal class LogUpdateListener(private val activity: TestActivity) : Listener.OnLogUpdate {
    override fun v(string: String) {
        activity.handler.post {
            activity.log.add(string)
        }
        // The scroll is posted 100 ms later so it runs after the append posted above;
        // fullScroll(FOCUS_DOWN) then moves to the bottom of sv.
        activity.handler.postDelayed({
            activity.findViewById<ScrollView>(R.id.sv).fullScroll(View.FOCUS_DOWN)
        },100)
    }

    override fun w(string: String) {
        activity.handler.post {
            activity.log.test(string)
        }
        activity.handler.postDelayed({
            activity.findViewById<ScrollView>(R.id.sv).fullScroll(View.FOCUS_DOWN)
        },100)
    }

    override fun i(string: String) {
        activity.handler.post {
            activity.log.add(string)
        }
        activity.handler.postDelayed({
            activity.findViewById<ScrollView>(R.id.sv).fullScroll(View.FOCUS_DOWN)
        },100)
    }

    override fun e(string: String) {
        activity.handler.post {
            activity.log.err(string)
        }
        activity.handler.postDelayed({
            activity.findViewById<ScrollView>(R.id.sv).fullScroll(View.FOCUS_DOWN)
        },100)
    }
}
