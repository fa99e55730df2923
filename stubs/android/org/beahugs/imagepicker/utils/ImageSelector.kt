// Stand-in for the org.beahugs image picker, which no registry here serves: the builder chain the
// app calls, opening ImageSelectorActivity, which returns the chosen path in "select_result".
package org.beahugs.imagepicker.utils

import android.app.Activity
import android.content.Context
import android.content.Intent

object ImageSelector {
    const val SELECT_RESULT = "select_result"

    /**
     * The real picker warms its image cache here; this one lists the files when it opens.
     */
    fun preload(context: Context) {}

    fun builder() = Builder()

    class Builder {
        private val intent = Intent()

        fun useCamera(useCamera: Boolean) = apply { intent.putExtra("useCamera", useCamera) }
        fun setCrop(crop: Boolean) = apply { intent.putExtra("setCrop", crop) }
        fun setCropRatio(ratio: Float) = apply { intent.putExtra("setCropRatio", ratio) }
        fun setSingle(single: Boolean) = apply { intent.putExtra("setSingle", single) }
        fun canPreview(preview: Boolean) = apply { intent.putExtra("canPreview", preview) }
        fun setMaxSelectCount(count: Int) = apply { intent.putExtra("setMaxSelectCount", count) }
        fun setFileType(type: Int) = apply { intent.putExtra("setFileType", type) }

        fun start(activity: Activity, requestCode: Int) {
            activity.startActivityForResult(intent.setClass(activity, ImageSelectorActivity::class.java), requestCode)
        }
    }
}
