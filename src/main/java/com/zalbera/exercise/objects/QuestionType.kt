package com.zalbera.exercise.objects

// 题目类型
enum class QuestionType {
    /**
     * Ordinals follow declaration order: PD is 0, DX 1, DD 2.
     */
    PD, //判断
    DX, //单选
    DD, //多选
}
