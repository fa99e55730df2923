/*
 * Builds one question card: a title, a topic line and a checkbox per option, either a fixed
 * true/false pair or the entries of a JSON option list. Unities.getQuestionType(answer) picks the
 * option set and whether picks are exclusive, and studyType picks the mode. In TEST the boxes are
 * live, and each click stores a letter code in AnswerManager under position and then notifies
 * onSelectListener after a delay. In every other mode the boxes show answer read-only, and VIEW
 * also prints the user's stored answer.
 */
package com.zalbera.exercise.fragment

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.zalbera.exercise.R
import com.zalbera.exercise.manager.AnswerManager
import com.zalbera.exercise.objects.Listener
import com.zalbera.exercise.objects.Log
import com.zalbera.exercise.objects.QuestionType
import com.zalbera.exercise.objects.StudyType
import com.zalbera.exercise.objects.Unities

import java.io.File
import java.util.ArrayList

import org.json.JSONArray

/**
 * position is the key into AnswerManager. optionList is parsed only for non-PD questions and must
 * then hold a JSON array. mAnswer is shown only in VIEW mode, where the literal string "null"
 * means no answer.
 */
class ExamFragment(
    private val title: String,
    private val topic: String,
    private val answer: String,
    private val position: Int,
    private val onSelectListener: Listener.OnSelectListener? = null,
    private val studyType: StudyType,
    private val  mAnswer: String,
    private val optionList: String?,
    private  val mContext: Context,
    private val onResumeListener: Listener.OnResumeListener? = null
) : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.v("ExamFragment$$position", "onCreateView")
        // Holds every box in option order, so index i maps to letter 'A' + i and the click
        // handlers can reach all sibling boxes.
        val checkBoxes = ArrayList<CheckBox>()
        val view = inflater.inflate(
            R.layout.study_card, container, false
        )
        val linearLayout = view.findViewById<LinearLayout>(R.id.linearLayout)
        // The font is optional: main.ttf is used only if it exists in the app's external Font
        // directory, and otherwise tf stays null and default typefaces remain.
        val fontExists = File(mContext.getExternalFilesDir("Font").toString() + "/main.ttf").exists()
        var tf: Typeface? = null
        if (fontExists) tf = Typeface.createFromFile(
            mContext.getExternalFilesDir("Font").toString() + "/main.ttf"
        ) //得到字体
        view.findViewById<TextView>(R.id.title).text = title
        if (fontExists) view.findViewById<TextView>(R.id.title).typeface = tf
        view.findViewById<TextView>(R.id.study_bar).text = topic
        if (fontExists) view.findViewById<TextView>(R.id.study_bar).typeface = tf
        val array: JSONArray
        var i: Int
        var length: Int
        when (Unities.getQuestionType(answer)) {
            QuestionType.PD -> {
                // The first option stands for "Y" and the second for "N", which is the index order
                // getAns reads.
                array = JSONArray(
                    "[\"对\"," +
                            "\"错\"]"
                )
                i = 0
                length = array.length()
                while (i < length) {
                    val string = array.getString(i)
                    val checkBox = CheckBox(context)
                    if (fontExists) checkBox.typeface = tf
                    checkBox.text = string
                    checkBox.isChecked = false
                    when (studyType) {
                        StudyType.TEST -> {
                            // Clicking clears the other box, so at most one stays checked.
                            // Clicking the checked box again leaves none checked, which getAns
                            // reports as "null".
                            checkBox.setOnClickListener {
                                syncCheckBoxes(checkBox, checkBoxes)
                                setAns(checkBoxes)
                            }
                            // Restores an answer already stored for this position, so a recreated
                            // page shows the earlier pick.
                            if (getAnswer() == "Y" && string == "对") checkBox.isChecked = true
                            else if (getAnswer() == "N" && string == "错") checkBox.isChecked = true

                        }
                        else -> {
                            Log.v("checkBox before", checkBox.isChecked.toString())
                            Log.v("answer", answer)
                            if (answer == "Y" && string == "对") checkBox.isChecked = true
                            else if (answer == "N" && string == "错") checkBox.isChecked = true
                            checkBox.isClickable = false
                            Log.v("checkBox after", checkBox.isChecked.toString())
                            //history question show my answer
                            if (studyType == StudyType.VIEW) {
                                // The literal "null", which getAns and getAnswer produce when
                                // nothing is picked, gets the not-answered message.
                                view.findViewById<TextView>(R.id.textView).text =
                                    if (mAnswer == "null") "你没有作答" else
                                        "你的答案:" + this.mAnswer
                                if (fontExists) view.findViewById<TextView>(R.id.textView).typeface =
                                    tf
                            }
                        }
                    }

                    checkBoxes.add(checkBox)
                    linearLayout.addView(checkBox)
                    i++
                }
            }
            else -> {
                // The array order fixes the letters: the first entry is 'A' and the third is 'C'.
                array = JSONArray(optionList)
                i = 0
                length = array.length()
                while (i < length) {
                    val string = array.getString(i)
                    val checkBox = CheckBox(context)
                    if (fontExists) checkBox.typeface =
                        tf
                    checkBox.text = string
                    checkBox.isChecked = false
                    when (studyType) {
                        StudyType.TEST -> {
                            checkBox.setOnClickListener {
                                // Only DX is exclusive. For other types each box toggles on its
                                // own, and getAns joins every checked letter.
                                if (Unities.getQuestionType(answer) == QuestionType.DX)
                                    syncCheckBoxes(
                                        checkBox,
                                        checkBoxes
                                    )
                                setAns(checkBoxes)
                            }
                            // Char arithmetic turns the index into a letter, so a stored "AC"
                            // checks boxes 0 and 2. The "null" from getAnswer has no capital
                            // letter, so it checks nothing.
                            if (getAnswer().contains('A' + i)) checkBox.isChecked = true

                        }
                        else -> {
                            //history question
                            if (answer.contains('A' + i)) checkBox.isChecked = true
                            checkBox.isClickable = false
                            if (studyType == StudyType.VIEW) {
                                view.findViewById<TextView>(R.id.textView).text =
                                    if (mAnswer == "null") "你没有作答" else
                                        "你的答案:" + this.mAnswer
                                if (fontExists) view.findViewById<TextView>(R.id.textView).typeface =
                                    tf
                            }
                        }
                    }
                    checkBoxes.add(checkBox)
                    linearLayout.addView(checkBox)
                    i++
                }
            }
        }
        return view
    }

    /**
     * Turns the box states into the stored string form, with "null" for no selection.
     */
    private fun getAns(checkBoxes: List<CheckBox>): String {
        var ans = "null"
        when (Unities.getQuestionType(answer)) {
            QuestionType.DX -> {
                var i = 0
                for (ch in checkBoxes) {
                    if (ch.isChecked) {
                        return ('A' + i).toString()
                    }
                    i++
                }
                return "null"
            }
            QuestionType.PD -> {
                // Reads indexes 0 and 1, which assumes the two-box true/false layout. If neither
                // is checked, it falls through to "null".
                if (checkBoxes[0].isChecked) return "Y"
                else if (checkBoxes[1].isChecked) return "N"
            }
            else -> {
                // Letters follow option order, so boxes 0 and 2 checked gives "AC".
                val stringBuffer = StringBuffer()
                var i = 0
                for (ch in checkBoxes) {
                    if (ch.isChecked) {
                        stringBuffer.append(('A' + i).toString())
                    }
                    i++
                }
                return if (stringBuffer.toString() != "") stringBuffer.toString() else ans
            }
        }
        return ans
    }

    private fun setAns(checkBoxes: List<CheckBox>) {
        val ans = getAns(checkBoxes)
        Log.v("ans", ans)
        AnswerManager.set(position, ans)
        // The 400 ms delay on the main looper lets the check mark show before onSelectListener
        // fires. DD questions skip the call so more boxes can be picked.
        Handler(mContext.mainLooper).postDelayed({
            //非多选题作答后延时翻页
            if (Unities.getQuestionType(answer) != QuestionType.DD)
                onSelectListener?.onSelect()
        }, 400)
    }

    /**
     * Maps a missing AnswerManager entry to "null", the same value getAns uses for no selection.
     */
    private fun getAnswer(): String {
        var ans = AnswerManager.get(position)
        if (ans == null) ans = "null"
        return ans
    }

    /**
     * Unchecks every box except button, which keeps whatever state the click gave it.
     */
    private fun syncCheckBoxes(button: CompoundButton?, checkBoxes: List<CheckBox>?) {
        if (checkBoxes != null) {
            for (cb in checkBoxes)
                if (cb != button) cb.isChecked = false
        }
    }

    override fun onResume() {
        super.onResume()
        onResumeListener?.onResume()
    }


}
