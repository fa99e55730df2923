/*
 * Keeps the current question type and passes onStudyTypeChanged the display text for the new type
 * when it changes.
 */
package com.zalbera.exercise.manager

import com.zalbera.exercise.objects.Listener
import com.zalbera.exercise.objects.QuestionType

object QuestionTypeManager {

    private var current: QuestionType? = null

    var onStudyTypeChanged: Listener.OnQuestionTypeChanged? = null

    fun set(type: QuestionType){
        // The first set() only records the type. Later calls fire only on a different type, and a
        // type missing from map gets the fallback text.
        if (current!=null && type != current!!) {
            onStudyTypeChanged?.onChanged(map[type] ?: "未知题型,开发者忘记更新这里了")
        }
        current = type
    }

    private val map:Map<QuestionType, String>
        get() {
            val map = HashMap<QuestionType, String>()
            map[QuestionType.PD] = "判断题"
            map[QuestionType.DX] = "单选题"
            map[QuestionType.DD] = "多选题"
            return map
        }
}
