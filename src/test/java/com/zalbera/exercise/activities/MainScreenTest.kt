/*
 * Checks the main screen and its side screens in Robolectric with native graphics, so real bitmaps
 * can be encoded, decoded and measured. Each test starts from TestSupport.reset(), which also
 * wipes preferences, so the stored flags and counters are set in the test itself. The tests cover
 * the storage permission prompts, the header image that is picked and kept, the rating prompt by
 * launch count, professor mode, the login form and the reveal animation. Dialogs are read through
 * dialogTexts(), and results from other activities are passed back by hand with receiveResult.
 */
package com.zalbera.exercise.activities

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import com.afollestad.materialdialogs.WhichButton
import com.zalbera.exercise.R
import com.zalbera.exercise.TestSupport
import com.zalbera.exercise.TestSupport.dialogTexts
import com.zalbera.exercise.activities.settings.SettingsActivity
import com.zalbera.exercise.manager.SettingManager
import com.zalbera.exercise.objects.Preferences
import com.zalbera.sdk.coolapktheme.CoolapkAnimation
import org.beahugs.imagepicker.utils.ImageSelectorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenTest {
    @Before
    fun setUp() = TestSupport.reset()

    /**
     * Without these grants TestSupport.main() opens with the storage prompt first, as the first
     * test shows.
     */
    private fun grant() = shadowOf(TestSupport.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

    @Test
    fun storagePromptAsksAgainAfterADenialAndTheIconOpensSettings() {
        val main = TestSupport.main()
        assertTrue(dialogTexts().contains("存储权限"))
        TestSupport.press(WhichButton.POSITIVE)
        val request = shadowOf(main).lastRequestedPermission
        // Only write access is asked for, though grant() gives both read and write in the other
        // tests.
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // The denial is delivered by hand because Robolectric does not answer permission requests
        // itself.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        TestSupport.idle()
        assertTrue(dialogTexts().any { it.startsWith("没有存储权限") })

        main.findViewById<View>(R.id.setting).performClick()
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, settings.component!!.className)
        assertEquals("设置", settings.getStringExtra("ActivityName"))
    }

    @Test
    fun pickedHeaderImageIsKeptForTheNextStart() {
        grant()
        val picture = File(Environment.getExternalStorageDirectory(), "head.png")
        picture.outputStream().use { Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val main = TestSupport.main()
        main.findViewById<View>(R.id.app_head).performLongClick()
        TestSupport.idle()
        TestSupport.click(TestSupport.dialog().window!!.decorView, "更换背景图片")
        val request = shadowOf(main).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(ImageSelectorActivity::class.java, request.intent).setup().get()
        // Picks the first entry the image selector lists, which is expected to be head.png.
        TestSupport.find(picker.window.decorView, ListView::class.java).first().let { it.performItemClick(it, 0, 0) }
        // The picker's result goes back to the main screen, which copies the image into its own
        // Image folder.
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertTrue(File(main.getExternalFilesDir("Image"), "app_head_ground.img").exists())
        // The copy does not move or delete the source picture.
        assertTrue(picture.exists())

        // A fresh start reads the saved copy, so the header shows the 300×100 bitmap again.
        val again = TestSupport.main()
        val shown = (again.findViewById<ImageView>(R.id.app_head).drawable as BitmapDrawable).bitmap
        assertEquals(300 to 100, shown.width to shown.height)
    }

    @Test
    fun tenthStartAsksForARatingUntilEitherButtonAndProfessorModeShowsTheButton() {
        grant()
        // The flags are set again in each round, so both buttons are tested from the same state:
        // enabled and at a count of 8.
        for (button in listOf(WhichButton.POSITIVE, WhichButton.NEGATIVE)) {
            SettingManager.setValue(Preferences.UE_GIVE_ME_STAR.name, true)
            SettingManager.setValue(Preferences.APP_LAUNCH_TIMES.name, 8)
            // The start that moves the count from 8 shows no rating prompt; the next start does.
            TestSupport.main()
            assertTrue(ShadowDialog.getLatestDialog() == null || !dialogTexts().contains("给个好评?"))
            TestSupport.main()
            assertTrue(dialogTexts().contains("给个好评?"))
            TestSupport.press(button)
            ShadowDialog.reset()
            TestSupport.main()
            // After either button the prompt does not return, and no other dialog appears either.
            assertTrue(ShadowDialog.getLatestDialog() == null)
        }
        assertEquals(View.GONE, TestSupport.main().findViewById<View>(R.id.floatingActionButton).visibility)
        SettingManager.setValue(Preferences.PROFESSOR_MODE.name, true)
        // Professor mode is read on each start, so the next main screen shows the floating button.
        assertEquals(View.VISIBLE, TestSupport.main().findViewById<View>(R.id.floatingActionButton).visibility)
    }

    @Test
    fun loginShowsThePhoneNumberRow() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        TestSupport.idle()
        // The form has exactly one input, for the phone number.
        assertEquals(listOf("请输入手机号码"), TestSupport.find(login.window.decorView, EditText::class.java).map { it.hint.toString() })
    }

    @Test
    fun revealAnimationCoversTheWindowThenEnds() {
        val activity = Robolectric.buildActivity(ShowLogActivity::class.java).setup().get()
        val decor = activity.window.decorView as android.view.ViewGroup
        val before = decor.childCount
        var ended = false
        // The reveal adds a covering view to the decor view; when it ends after 300 ms, that view
        // is removed again.
        CoolapkAnimation.create(decor.getChildAt(0)).setDuration(300)
            .setOnAnimationEndListener { ended = true }.start()
        assertEquals(before + 1, decor.childCount)
        // Advancing 400 ms is more than the 300 ms duration, so the end listener should have run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertTrue(ended)
        assertEquals(before, decor.childCount)
        // The end of the animation removes only the covering view; it does not finish the
        // activity.
        assertFalse(activity.isFinishing)
    }
}
