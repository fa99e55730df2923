/*
 * Settings screen listing one downloadable sound, labelled downloaded or not by whether its mp3
 * exists in the app's external "BGM" directory. Clicking the row opens a quality dialog, and
 * picking entry i starts ComponentActivity to download source i to that same file. refresh() runs
 * in both onCreate and onResume, so the label updates after returning from a download.
 */
package com.zalbera.exercise.activities.settings

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.zalbera.exercise.R
import com.zalbera.exercise.activities.ComponentActivity
import com.zalbera.exercise.objects.Repository
import java.io.File

class DownloadBgmActivity : Setting() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        refresh()
    }

    private fun refresh() {
        // onCreate and onResume both call refresh on first launch, so without this clear the row
        // would appear twice.
        findViewById<LinearLayout>(R.id.list).removeAllViews()
        findViewById<LinearLayout>(R.id.list).addView(
            getItem(
                "10 Hz Alpha Thunderstorm(雷雨)",
                object : Setting.OnClickListener {
                    override fun onClick(title: String) {
                        // Parallel to quality below: the dialog's index picks from both, e.g.
                        // "192kbps(82MB)" at index 1 downloads the second source.
                        val sources = arrayOf("4507f0ca-bb96-46ff-bdbe-d77d5aaf67c7","01702e36-50a5-46e0-ac00-2c57d3b9d0ca","69579352-7379-422e-9880-73a2ddbd0f40")
                        val quality = arrayOf("128kbps(55MB)","192kbps(82MB)","320kbps(137MB)")
                        showDialog(sources, quality)
                    }
                },
                if (File(getExternalFilesDir("BGM").toString() + "/" + "10 Hz Alpha Thunderstorm (Extended Version)" + ".mp3").exists()) "已下载" else "未下载",
                true,
                false
            )
        )
    }

    /**
     * sources and values must have the same length and order, since the selected index from values
     * is used directly on sources.
     */
    fun showDialog(sources: Array<String>, values: Array<String>) {
        val dialog = MaterialDialog(this)
        dialog.title(text = "选择音质")
        dialog.listItems(items = values.toList(), selection = { _, i, _ ->
                val intent = Intent(this, ComponentActivity::class.java)
                    .putExtra("COMMAND", "download")
                    .putExtra("TYPE", "File")
                    .putExtra("URL", Repository.getFILE(sources[i]))
                    .putExtra("DESC", "10 Hz Alpha Thunderstorm (Extended Version)")
                    .putExtra("DEST",File(getExternalFilesDir("BGM").toString() + "/" + "10 Hz Alpha Thunderstorm (Extended Version)" + ".mp3").path)
                    .putExtra("PATH", "/" + "10 Hz Alpha Thunderstorm (Extended Version)" + ".mp3")
                startActivity(intent)
        })
        dialog.show()
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

}
