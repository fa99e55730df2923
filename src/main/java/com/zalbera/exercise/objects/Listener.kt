/*
 * Groups callback interfaces as nested members of one object; Log, shown here, calls OnLogUpdate
 * with each formatted tag:message line.
 */
package com.zalbera.exercise.objects

// 监听集合
object Listener {
    interface OnLogUpdate {
        fun w(string: String)

        fun e(string: String)

        fun i(string: String)

        fun v(string: String)
    }

    interface OnResumeListener {
        fun onResume()
    }

    interface OnQuestionTypeChanged {
        fun onChanged(typeDesc: String)
    }

    interface OnTimeFinish {
        fun onFinish()
    }

    interface OnSelectListener {
        fun onSelect()
    }

    /**
     * Reports progress as an integer percentage, a failure with a message, or success with no
     * arguments.
     */
    interface OnOkHttpDownloaderUpdate {
        fun update(percentage: Int)
        fun onDownloadFailed(message: String)
        fun onDownloadSuccessful()
    }

    interface OnThemeChangeListener {
        fun setTheme(isDark: Boolean)
    }
}
