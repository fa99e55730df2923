/*
 * On click, schedules activity.index.check() 200 ms later through the activity's handler.
 */
package com.zalbera.exercise.activities.exam

import android.view.View

class CheckClickListener(private val activity:TestActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.handler.postDelayed({activity.index.check()},200)
    }
}
