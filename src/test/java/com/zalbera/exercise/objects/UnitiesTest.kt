/*
 * Unit tests for the Unities helpers: the question type given by an answer string, drawing
 * distinct positions below a total, and making random lower-case table names.
 */
package com.zalbera.exercise.objects

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UnitiesTest {
    @Test
    fun answerGivesTheQuestionType() {
        assertEquals(
            listOf(QuestionType.PD, QuestionType.PD, QuestionType.DX, QuestionType.DD),
            listOf("Y", "N", "C", "ABD").map { Unities.getQuestionType(it) }
        )
    }

    @Test
    fun drawnPositionsAreDistinctAndBelowTheTotal() {
        val drawn = Unities.chooseQuestionSystem(60, 65)
        assertEquals(60, drawn.toSet().size)
        assertTrue(drawn.all { it in 0 until 65 })
        // Asking for 20 positions out of a total of 3 gives only positions 0 to 2.
        assertEquals(setOf(0, 1, 2), Unities.chooseQuestionSystem(20, 3).toSet())
    }

    @Test
    fun randomNamesAreTableNames() {
        assertTrue(Regex("[a-z]{7}").matches(Unities.getRandomName(7)))
    }
}
