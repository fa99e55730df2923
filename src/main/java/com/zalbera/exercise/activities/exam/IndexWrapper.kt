package com.zalbera.exercise.activities.exam

import android.content.Context
import com.zalbera.exercise.objects.Listener
import com.zalbera.exercise.objects.StudyType

/**
 * What one question page shows, as TestActivity.Index.get reads it from the cursor.
 */
class IndexWrapper(
    val title: String,
    val content: String,
    val optionList: String?,
    val mAnswer: String,
    val onSelectListener: Listener.OnSelectListener?,
    val answer: String,
    val position: Int,
    val studyType: StudyType,
    val context: Context
)
