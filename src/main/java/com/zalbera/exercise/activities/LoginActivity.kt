/*
 * Builds the login form as a RecyclerView of input boxes driven by QuickAdapter. The list starts
 * with a single phone-number prompt. Position 0 maps to the phone-input view type and every later
 * position to the code-input type, which getLayoutId turns into a layout. addNewItem appends a
 * label and signals an insertion at position 1.
 */
package com.zalbera.exercise.activities

import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalbera.exercise.R
import com.zalbera.exercise.adapter.QuickAdapter
import com.zalbera.exercise.objects.RecycleViewType

class LoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        setContentView(R.layout.activity_login)
        // Label text for the only starting row, the phone box.
        val names: ArrayList<String> = arrayListOf<String>("请输入手机号码")
        val mAdapter = object : QuickAdapter<String>(names) {
            // Both layouts are filled through the _editText id, so each one needs a view with that
            // id.
            override fun convert(holder: VH, data: String, position: Int) {
                holder.setText(R.id._editText, data)
            }

            override fun getItemViewType(position: Int): Int {
                // Example: with two items, position 0 gives PHONE_INPUT and position 1 gives
                // CODE_INPUT.
                return if (position!=0) RecycleViewType.ACTIVITY_LOGIN_CODE_INPUT else RecycleViewType.ACTIVITY_LOGIN_PHONE_INPUT
            }

            // Any view type other than phone input falls back to the code box layout.
            override fun getLayoutId(viewType: Int): Int {
                return if (viewType== RecycleViewType.ACTIVITY_LOGIN_PHONE_INPUT) R.layout.activity_login_input_box else R.layout.activity_login_input_code_box
            }
            fun addNewItem(name:String){
                // plus builds a new list that is assigned back, so the original names list stays
                // as it was.
                mData = mData.plus(name)
                notifyItemInserted(1)

            }

        }
        // LinearLayoutManager stacks the boxes vertically by default.
        findViewById<RecyclerView>(R.id._recyclerView).layoutManager=LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id._recyclerView).adapter = mAdapter
    }

}
