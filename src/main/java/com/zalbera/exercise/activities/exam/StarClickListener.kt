/*
 * On click, waits 200 ms, calls index.star(), then shows a short confirmation toast.
 */
package com.zalbera.exercise.activities.exam

import android.view.View
import android.widget.Toast

class StarClickListener(private val activity: TestActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
            activity.handler.postDelayed({
                // The toast follows this call unconditionally, because nothing returned by star()
                // is checked.
                activity.index.star()
                Toast.makeText(
                    activity,
                    "收藏题目成功",
                    Toast.LENGTH_SHORT
                ).show()
            },200)
    }
}
