/*
 * Builds a static description screen inside the settings list: a category header, four entries,
 * then a closing header. Headers come from getItem with a click listener that does nothing.
 * Entries are inflated from pro_desc_item, with the image loaded through Picasso. Both kinds of
 * row are appended to the same R.id.list layout, so the call order in onCreate is the on-screen
 * order.
 */
package com.zalbera.exercise.activities.settings

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.zalbera.exercise.R
import com.squareup.picasso.Picasso

class ProDescActivity : Setting() {

    /**
     * Holds one entry's title and body text plus a drawable resource id that addItem hands to
     * Picasso.
     */
    inner class ItemWrapper(val title: String, val content: String, val img: Int)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addCategory("订阅版权益介绍")
        addItem(ItemWrapper("自定义背景图", "您可以任意选择一张您喜欢的刷题/阅读的图片" + "作为背景，这将比纯白背景有更好的刷题体验和刷题效果", R.mipmap.bg_config_example))
        addItem(ItemWrapper("自定义题目字体", "您可以任意选择一个字体文件来作为显示字体以获得更好的刷题体验", R.mipmap.font_config_example))
        addItem(ItemWrapper("艾宾浩斯记忆算法(后续版本更新)", "借助非常高效的艾宾浩斯记忆法来帮助您记住题目" + "(适合思修近代史等纯背的题目)", R.mipmap.forgeting_curve))
        addItem(ItemWrapper("智能刷题算法(后续版本更新)", "通过智能算法帮助您在有限的时间更有效地刷题" + "(减少会做的题重复出现的概率)", R.mipmap.algorithm))
        addCategory("感谢支持!")
    }

    private fun addCategory(title: String) = findViewById<LinearLayout>(R.id.list).addView(getItem(title, object : OnClickListener {
        override fun onClick(title: String) {}
    }, null, false, false))

    private fun addItem(proWrapper: ItemWrapper) {
        // Each call inflates a fresh row, so every entry gets its own title, content and image
        // views.
        val view = layoutInflater.inflate(R.layout.pro_desc_item, null)
        view.findViewById<TextView>(R.id.title).text = proWrapper.title
        view.findViewById<TextView>(R.id.content).text = proWrapper.content
        Picasso.get().load(proWrapper.img).into(view.findViewById<ImageView>(R.id.img))
        findViewById<LinearLayout>(R.id.list).addView(view)
    }

}
