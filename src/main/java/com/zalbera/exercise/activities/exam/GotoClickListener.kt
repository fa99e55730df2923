/*
 * On click, shows a numeric input dialog after 200 ms and moves the ViewPager to the question
 * number entered.
 */
package com.zalbera.exercise.activities.exam

import android.text.InputType
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.getInputField
import com.afollestad.materialdialogs.input.input

class GotoClickListener(private val activity: TestActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.handler.postDelayed({
            val dialog = MaterialDialog(activity)
            dialog.title(text = "转到指定题")
            dialog.input(hint = "小于" + activity.index.count, inputType = InputType.TYPE_CLASS_NUMBER)
            dialog.positiveButton(text = "确定") {
                // The input is one-based and pages are zero-based, so entering 5 opens page 4. The
                // false argument jumps there without a scroll animation.
                activity.viewPager.setCurrentItem(dialog.getInputField().text.toString().toInt() - 1, false)
            }
            dialog.show()
        }, 200)
    }
}
