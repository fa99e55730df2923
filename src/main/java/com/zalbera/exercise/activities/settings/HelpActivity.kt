/*
 * Help screen with two list rows, each opening ShowImageActivity with an image resource, a link
 * label and a link URL.
 */
package com.zalbera.exercise.activities.settings

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import com.zalbera.exercise.R
import com.zalbera.exercise.activities.ShowImageActivity
import com.zalbera.exercise.objects.Repository

class HelpActivity : Setting() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        addList()

    }
    /**
     * Rows appear in the order they are added.
     */
    private fun addList(){
        val linearLayout = findViewById<LinearLayout>(R.id.list)

        // Its link is a repository file resolved by id through Repository.getFILE.
        linearLayout.addView(getItem("支持的Excel题库格式", object : Setting.OnClickListener {
            override fun onClick(title: String) {
                startActivity(
                    Intent(this@HelpActivity, ShowImageActivity::class.java)
                        .putExtra("ResourceID", R.mipmap.help_excel_example)
                        .putExtra("LinkText","下载示例Excel文件")
                        .putExtra("LinkUrl",Repository.getFILE("3345ebdf-d2ff-4b12-802a-8937a133c9de"))
                )
            }
        }))
        // Unlike the first row, this link is a fixed external website address.
        linearLayout.addView(getItem("WebDAV是啥?怎么白嫖一个?", object : Setting.OnClickListener {
            override fun onClick(title: String) {
                startActivity(
                    Intent(this@HelpActivity, ShowImageActivity::class.java)
                        .putExtra("ResourceID", R.mipmap.help_webdav)
                        .putExtra("LinkText","快捷打开坚果云官网")
                        .putExtra("LinkUrl","https://www.jianguoyun.com/")
                )
            }
        }))
    }
}
