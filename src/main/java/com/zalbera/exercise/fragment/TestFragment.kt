package com.zalbera.exercise.fragment

import com.zalbera.exercise.objects.StudyType

/**
 * 模拟 tab: one row that starts a mock exam drawn from all three tables.
 */
class TestFragment : StudyFragment() {
    override val type = StudyType.TEST
    override val sets = linkedMapOf("模拟考试" to "select * from PD;;select * from DX;;select * from DD")
}
