package com.zalbera.exercise.objects

object RecycleViewType {
    /**
     *  ItemTouchHelper
     *
     * 统一对 ItemType 编号
     */

    // ActivityLoginCodeInput
    const val ACTIVITY_LOGIN_PHONE_INPUT = 170
    /**
     * View-type numbers must stay distinct; code input follows phone input, 170 then 171.
     */
    const val ACTIVITY_LOGIN_CODE_INPUT = 171
}
