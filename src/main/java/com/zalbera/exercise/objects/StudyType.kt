package com.zalbera.exercise.objects

// 学习类型
enum class StudyType {
    /**
     * Ordinals follow declaration order: STUDY 0, TEST 1, VIEW 2.
     */
    STUDY,//学习
    TEST,//考试
    VIEW,//查看
}
