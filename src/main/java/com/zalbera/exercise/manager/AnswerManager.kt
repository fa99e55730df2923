package com.zalbera.exercise.manager

/**
 * The answers given in the running exam, keyed by question position; an unanswered position
 * gives null.
 */
object AnswerManager {
    private val answers = HashMap<Int, String>()

    fun clear() = answers.clear()

    operator fun get(position: Int): String? = answers[position]

    fun set(position: Int, answer: String) {
        answers[position] = answer
    }
}
