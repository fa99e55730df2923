// Stand-in for the org.beahugs image picker's UriUtils: a Uri the ContentResolver can open for an
// image path.
package org.beahugs.imagepicker.utils

import android.content.Context
import android.net.Uri
import java.io.File

object UriUtils {
    fun getImageContentUri(context: Context, path: String?): Uri = Uri.fromFile(File(path!!))
}
