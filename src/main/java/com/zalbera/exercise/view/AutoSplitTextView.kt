/*
 * Hard-wraps the view's own text character by character, so that every line fits the width left
 * after padding. During measuring, each raw line that is too wide is rebuilt by adding up the
 * widths of its characters and inserting "\n" just before the width would be exceeded. The result
 * replaces the text before the normal measuring runs.
 */
package com.zalbera.exercise.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class AutoSplitTextView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyle) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Width and height are zero before the first layout, so the first pass leaves the text
        // raw. Later passes split against the laid-out width, and lines that were already split
        // fit, so they come through unchanged.
        if (width > 0 && height > 0) {
            text = autoSplitText()
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun autoSplitText(): String {
        val rawText = text.toString()//原始文本
        val tvPaint = paint//paint
        val tvWidth = width - paddingLeft - paddingRight//控件可用宽度
        //将原始文本按行拆分
        val rawTextLines = rawText.replace("\r".toRegex(), "").split("\n").toTypedArray()
        val sbNewText = StringBuilder()
        for (rawTextLine in rawTextLines) {
            rawTextLine.let {
                if (tvPaint.measureText(it) <= tvWidth) {
                    //如果整行宽度在控件可用宽度之内，就不处理
                    sbNewText.append(it)
                } else {
                    //如果整行宽度超过控件可用宽度，则按字符测量
                    var lineWidth = 0f
                    var cnt = 0
                    // Example with a usable width of 100 and characters 40 wide: the first two
                    // characters reach 80 and are appended. The third brings the total to 120, so
                    // "\n" is appended, the width resets to 0, and --cnt makes the loop measure
                    // that same character again on a fresh line.
                    while (cnt != it.length) {
                        val ch = it[cnt]
                        lineWidth += tvPaint.measureText(ch.toString())
                        // A character wider than the whole line still takes a line of its own.
                        if (lineWidth <= tvWidth || sbNewText.isEmpty() || sbNewText.endsWith("\n")) {
                            sbNewText.append(ch)
                        } else {
                            sbNewText.append("\n")
                            lineWidth = 0F
                            --cnt
                        }
                        ++cnt
                    }
                }
                // Every raw line is closed with "\n", including the last one.
                sbNewText.append("\n")
            }
        }
        //把结尾多余的\n去掉
        if (!rawText.endsWith("\n")) {
            sbNewText.deleteCharAt(sbNewText.length - 1)
        }
        return sbNewText.toString()
    }

}
