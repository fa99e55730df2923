// Stand-in for com.daasuu:EasingInterpolator, which no registry here serves: the one easing that
// ShineButton uses.
package com.daasuu.ei

import android.view.animation.Interpolator

class EasingInterpolator(private val ease: Ease) : Interpolator {
    override fun getInterpolation(input: Float): Float = when (ease) {
        Ease.QUART_OUT -> 1f - (1f - input).let { it * it * it * it }
    }
}
