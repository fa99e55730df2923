// Stand-in for com.daasuu:EasingInterpolator, which no registry here serves; ShineButton needs
// Ease.QUART_OUT and EasingInterpolator.
package com.daasuu.ei

enum class Ease {
    QUART_OUT
}
