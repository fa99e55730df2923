/*
 * Base activity for the settings screens. onCreate sets the settings layout and installs the
 * toolbar as the action bar, titled from the "ActivityName" extra. It also makes the toolbar's up
 * arrow finish the activity. Subclasses build their list with getItem, which inflates one row and
 * reports its title back through the nested OnClickListener. configDialog collects a key and a
 * shown name for a file, and SettingsFragment inflates a preference screen from the XML resource
 * id it is given.
 */
package com.zalbera.exercise.activities.settings

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceFragmentCompat
import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.setActionButtonEnabled
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.zalbera.exercise.R
import java.io.File

open class Setting: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById(R.id.toolbar))
        // If the extra is absent, the title is set to null.
        supportActionBar?.title=intent.getStringExtra("ActivityName")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Tapping the up arrow enabled above only calls finish, which returns to whatever started
        // this activity.
        findViewById<Toolbar>(R.id.toolbar)?.setNavigationOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                finish()
            }
        })
    }

    interface OnClickListener{
        fun onClick(title:String);
    }
    /**
     * The row is inflated with no parent, so its root's layout_ attributes are dropped. The click
     * passes the title back, so one listener can tell rows apart.
     */
    fun getItem(title: String, l:OnClickListener, value: String? = "", showValue:Boolean = false, showImage: Boolean = true): View {
        val itemView = layoutInflater.inflate(R.layout.settings_item, null)
        itemView.findViewById<TextView>(R.id.textView).text = title;
        // Both flags only make views visible. When a flag is false, the image or value keeps
        // whatever visibility the layout gives it.
        if (showImage) {
            itemView.findViewById<ImageView>(R.id.imageView).visibility = View.VISIBLE
        }
        if (showValue) {
            itemView.findViewById<TextView>(R.id.textView2).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.textView2).text = value
        }
        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                l.onClick(title)
            }

        })
        return itemView;
    }

    /**
     * The parse_config sheet for a chosen bank file: its name and size, and the key and
     * shown name to enter; the positive button starts disabled and follows whether the key
     * has text.
     */
    @SuppressLint("SetTextI18n")
    fun configDialog(file: File): Triple<MaterialDialog, EditText, EditText> {
        val dialog = MaterialDialog(this, BottomSheet(LayoutMode.WRAP_CONTENT))
        dialog.title(null, "配置")
        dialog.customView(R.layout.parse_config, null, true, false, true, false)
        val customView = dialog.getCustomView()
        customView.findViewById<TextView>(R.id.file_name).text = file.name
        // shr 10 divides by 1024 and drops the remainder: 1536 bytes shows as 1KB, and anything
        // under 1024 bytes shows as 0KB.
        customView.findViewById<TextView>(R.id.file_size).text = "" + (file.length() shr 10) + "KB"
        val key = customView.findViewById<EditText>(R.id.input_file)
        val name = customView.findViewById<EditText>(R.id.input_name)
        key.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = dialog.setActionButtonEnabled(WhichButton.POSITIVE, s != null && s.isNotEmpty())
        })
        // The watcher runs only on edits, so this call sets the button state for the empty key the
        // sheet opens with.
        dialog.setActionButtonEnabled(WhichButton.POSITIVE, false)
        // The dialog is not shown here; the caller shows it and reads both fields from the Triple.
        return Triple(dialog, key, name)
    }

    class SettingsFragment(val xml : Int) : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // 0 is never a valid resource id, so a missing id fails here with a clear exception
            // rather than inside setPreferencesFromResource.
            if (xml == 0) {
                throw IllegalStateException("缺少XML资源文件")
            }
            setPreferencesFromResource(xml, rootKey)
        }
    }
}
