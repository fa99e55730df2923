/*
 * On a click, waits 200 ms on the activity's handler, then shows a short toast with fixed text.
 */
package com.zalbera.exercise.activities.exam

import android.view.View
import android.widget.Toast

internal class UnfinishedEditClickListener(private val activity: TestActivity) : View.OnClickListener {
    override fun onClick(p0: View?) {
        activity.handler.postDelayed({
            Toast.makeText(activity,"还没做",Toast.LENGTH_SHORT).show()
        },200L)
    }
}
