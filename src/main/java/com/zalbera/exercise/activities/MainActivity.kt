/*
 * Hosts the app's main screen: a ViewPager of three fragments tied to a sliding tab bar, a
 * settings button and a header image the user can replace. onCreate sets up the views, initializes
 * SettingManager and DatabaseManager, then runs handleUserConfig, which updates launch settings
 * and restores a saved header background. Storage permission is checked at startup and asked for
 * again through non-cancelable dialogs in onRequestPermissionsResult until it is granted. A long
 * press on the header starts an image picker, and onActivityResult copies the chosen picture to a
 * fixed file and decodes it into the header.
 */
package com.zalbera.exercise.activities

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.list.listItems
import com.flyco.tablayout.SlidingTabLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zalbera.exercise.R
import com.zalbera.exercise.activities.settings.SettingsActivity
import com.zalbera.exercise.fragment.HistoryFragment
import com.zalbera.exercise.fragment.MyPagerAdapter
import com.zalbera.exercise.fragment.StudyFragment
import com.zalbera.exercise.fragment.TestFragment
import com.zalbera.exercise.manager.DatabaseManager
import com.zalbera.exercise.manager.SettingManager
import com.zalbera.exercise.objects.Codes
import com.zalbera.exercise.objects.PermissionRequester
import com.zalbera.exercise.objects.Preferences
import com.zalbera.exercise.objects.Themer
import com.zalbera.exercise.objects.Unities
import com.squareup.picasso.Picasso
import org.beahugs.imagepicker.utils.ImageSelector
import java.io.File

class MainActivity : AppCompatActivity() {
    /**
     * Pages for the ViewPager, in tab order; index i pairs with titles[i], so both must keep the
     * same length and order when a tab is added or moved.
     */
    private val fragments = arrayListOf<androidx.fragment.app.Fragment>(
            StudyFragment(),
            TestFragment(),
            HistoryFragment()
    )
    /**
     * Tab labels passed both to MyPagerAdapter and to the SlidingTabLayout, one per fragment
     * above.
     */
    private val titles = arrayOf("刷题", "模拟", "错题")
    /**
     * Last header background decoded from the saved image file, set at startup and again after a
     * new picture is chosen.
     */
    private var bitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Themer.setTheme(this@MainActivity, window)
        setContentView(R.layout.activity_main)
        // set up statusbar transparent
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        // set up viewpager
        findViewById<ViewPager>(R.id.ViewPager).adapter = MyPagerAdapter(supportFragmentManager, fragments, titles)
        // set up slidingtab
        findViewById<SlidingTabLayout>(R.id.TabLayout).setViewPager(findViewById<ViewPager>(R.id.ViewPager), titles)
        // set up onclick listener
        findViewById<ImageView>(R.id.setting).setOnClickListener {
            // Opens settings with an "ActivityName" extra carrying the text for that screen's
            // title.
            startActivity(Intent(
                    this@MainActivity,
                    SettingsActivity::class.java
            ).putExtra(
                    "ActivityName",
                    "设置"
            ))
        }
        // initialize
        initialize()
        // handle user config
        handleUserConfig()
        // check permission
        if (!PermissionRequester.check(this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Shown only while write-storage permission is missing; OK starts the request, and the
            // answer arrives in onRequestPermissionsResult.
            MaterialDialog(this@MainActivity).show {
                title(text = "存储权限")
                val sequence = "本程序的‘导入题库’、‘选择刷题背景图’、‘选择自定义字体’等功能需要存储权限，" +
                        "为了减少代码量将动态申请改为启动申请，请放心允许否则将无法运行！"
                val string = SpannableString(sequence)
                // Each span colors a character range of the message blue, start inclusive and end
                // exclusive, so 5 to 9 covers four characters; the offsets are tied to the
                // sentence text and must move with it when it is edited.
                string.setSpan(ForegroundColorSpan(Color.BLUE), 5, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                string.setSpan(ForegroundColorSpan(Color.BLUE), 12, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                string.setSpan(ForegroundColorSpan(Color.BLUE), 22, 29, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                message(text = string)
                positiveButton(text = "OK") {
                    PermissionRequester.request(
                            this@MainActivity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                }
                // With both flags off the dialog can only be closed through OK, so the request
                // cannot be skipped.
                cancelable(false)
                cancelOnTouchOutside(false)
            }
        }
    }

    /**
     * Applies stored preferences at launch; it reads SettingManager, so it must run after
     * initialize().
     */
    private fun handleUserConfig() {
        // The floating button stays hidden unless professor mode is stored as true; the default is
        // false.
        if (SettingManager.getValue(Preferences.PROFESSOR_MODE.name, false)) {
            findViewById<FloatingActionButton>(R.id.floatingActionButton).visibility = View.VISIBLE
        }
        // Counts each onCreate, including recreation after a configuration change, by reading the
        // stored count (0 if unset) and writing it plus one.
        SettingManager.setValue(
                Preferences.APP_LAUNCH_TIMES.name,
                SettingManager.getValue(Preferences.APP_LAUNCH_TIMES.name, 0) + 1
        )
        // The prompt appears once the count exceeds 9 while the flag is still true, its default;
        // on the tenth launch the count reads 10 and the dialog shows. Either button sets the flag
        // to false, so it is not shown again.
        if (SettingManager.getValue(
                        Preferences.APP_LAUNCH_TIMES.name,
                        0
                ) > 9 && SettingManager.getValue(
                        Preferences.UE_GIVE_ME_STAR.name,
                        true
                )) {
            MaterialDialog(this@MainActivity).show {
                title(text = "给个好评?")
                customView(view = ImageView(this@MainActivity).apply {
                    adjustViewBounds = true
                    Picasso.get().load(R.mipmap.give_me_stars).into(this)
                }, horizontalPadding = true)
                positiveButton(text = "去酷安打分") {
                    SettingManager.setValue(Preferences.UE_GIVE_ME_STAR.name, false)
                    // A missing target app makes startActivity throw; the exception is only
                    // printed.
                    try {
                        val intent = Intent()
                        intent.setClassName(
                                "com.coolapk.market",
                                "com.coolapk.market.view.AppLinkActivity"
                        )
                        intent.action = Intent.ACTION_VIEW
                        intent.data = Uri.parse("coolmarket://apk/YOUR_APP_ID")
                        startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                negativeButton(text = "狠心白嫖!") {
                    SettingManager.setValue(Preferences.UE_GIVE_ME_STAR.name, false)
                }
            }
        }
        // Long-pressing the header offers one option, replacing its background through the image
        // picker.
        findViewById<ImageView>(R.id.app_head).setOnLongClickListener {
            MaterialDialog(this@MainActivity).show {
                listItems(items = listOf("更换背景图片")) { _, index, _ ->
                    if (index == 0) {
                        // The request code must match the check in onActivityResult. Single mode
                        // means only the first result is read.
                        ImageSelector.builder().useCamera(false)
                                .setCrop(true).setCropRatio(getCropRatio())
                                .setSingle(true).canPreview(true)
                                .setMaxSelectCount(9).setFileType(0).start(this@MainActivity, Codes.CHOOSE_BG_RESULT_CALLBACK)
                    }
                }
            }
            // Returning true consumes the long press.
            return@setOnLongClickListener true
        }
        // Restores a background saved by an earlier pick; if the file is absent the header keeps
        // the layout's image.
        File("${getExternalFilesDir("Image")}/app_head_ground.img").apply {
            if (exists()) {
                bitmap = BitmapFactory.decodeFile(path)
                findViewById<ImageView>(R.id.app_head).setImageBitmap(bitmap)
            }
        }
    }

    /**
     * Sets up both managers; called in onCreate before handleUserConfig, which depends on
     * SettingManager.
     */
    private fun initialize() {
        SettingManager.init(this)
        DatabaseManager.init(this)
    }

    /**
     * Handles the picker result: the first selected path is copied over the fixed header file, the
     * same file read at startup, which is then decoded and shown.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Codes.CHOOSE_BG_RESULT_CALLBACK) {
            data?.getStringArrayListExtra("select_result")?.get(0)?.apply {
                Unities.copyFile(this.toString(), "${getExternalFilesDir("Image")}/app_head_ground.img", false)
                File("${getExternalFilesDir("Image")}/app_head_ground.img").apply {
                    if (exists()) {
                        bitmap = BitmapFactory.decodeFile(path)
                        findViewById<ImageView>(R.id.app_head).setImageBitmap(bitmap)
                    }
                }
            }
        }
    }

    /**
     * Ignores requestCode and checks the storage permission directly; while it is still denied a
     * second non-cancelable dialog asks again, so the prompt repeats until the user grants it.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (!PermissionRequester.check(this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            MaterialDialog(this@MainActivity).show {
                title(text = "存储权限")
                customView(viewRes = R.layout.permission_request_dialog_again)
                positiveButton(text = "OK") {
                    PermissionRequester.request(this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
                cancelable(false)
                cancelOnTouchOutside(false)
            }
        }
    }

    /**
     * Returns mHeight divided by the screen width in pixels as the crop ratio; with the default
     * 540 on a 1080 px wide screen this gives 0.5.
     */
    private fun getCropRatio(mHeight: Int = 540): Float {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        return mHeight.toFloat() / metrics.widthPixels
    }

}
