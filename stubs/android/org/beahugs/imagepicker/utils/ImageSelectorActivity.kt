// Stand-in for the org.beahugs image picker's screen: lists the image files in external storage;
// a tap returns that file's path in the "select_result" string list.
package org.beahugs.imagepicker.utils

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.widget.ArrayAdapter
import android.widget.ListView

class ImageSelectorActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val images = Environment.getExternalStorageDirectory().walk()
            .filter { it.isFile && it.extension.lowercase() in setOf("jpg", "jpeg", "png", "gif", "bmp", "webp") }
            .map { it.path }.sorted().toList()
        setContentView(ListView(this).apply {
            adapter = ArrayAdapter(this@ImageSelectorActivity, android.R.layout.simple_list_item_1, images)
            setOnItemClickListener { _, _, position, _ ->
                setResult(RESULT_OK, Intent().putStringArrayListExtra(ImageSelector.SELECT_RESULT, arrayListOf(images[position])))
                finish()
            }
        })
    }
}
