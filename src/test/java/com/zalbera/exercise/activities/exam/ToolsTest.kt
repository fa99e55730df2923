/*
 * Checks the toolbar of the question screen against a default test bank with storage granted. The
 * tools covered are star, note, go-to, font, background image, white-noise playback with its
 * notification and service controls, and the developer log. Each tap is followed by later() so
 * that posted work has run. Stars and notes are read back from the bank with column(), and images
 * and fonts from the app's external folders. The white-noise test drives MediaManager's player
 * through NotificationService start commands made from the notification's action intents.
 */
package com.zalbera.exercise.activities.exam

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.input.getInputField
import com.zalbera.exercise.R
import com.zalbera.exercise.TestSupport
import com.zalbera.exercise.TestSupport.dialog
import com.zalbera.exercise.TestSupport.dialogTexts
import com.zalbera.exercise.TestSupport.idleUntil
import com.zalbera.exercise.TestSupport.later
import com.zalbera.exercise.TestSupport.openSet
import com.zalbera.exercise.TestSupport.page
import com.zalbera.exercise.TestSupport.press
import com.zalbera.exercise.manager.MediaManager
import com.zalbera.exercise.manager.SettingManager
import com.zalbera.exercise.objects.Preferences
import com.zalbera.exercise.service.NotificationService
import org.beahugs.imagepicker.utils.ImageSelectorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ToolsTest {
    private lateinit var bank: File

    @Before
    fun setUp() {
        TestSupport.reset()
        bank = TestSupport.makeBank()
        shadowOf(TestSupport.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun tap(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        later()
    }

    /**
     * Returns the first column of the first row, so each query must select exactly the value it
     * wants.
     */
    private fun column(sql: String): String? = SQLiteDatabase.openDatabase(bank.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
        db.rawQuery(sql, null).use { it.moveToFirst(); it.getString(0) }
    }

    @Test
    fun starNoteAndGoto() {
        val controller = openSet("单选题")
        val activity = controller.get()
        tap(activity, R.id.imageView6)
        assertEquals("1", column("select stars from DX where QID = 1"))
        assertEquals("收藏题目成功", ShadowToast.getTextOfLatestToast())

        tap(activity, R.id.imageView3)
        dialog().getInputField().setText("记住：选甲")
        press(WhichButton.POSITIVE)
        // Notes are stored Base64-encoded in noteBook; flag 0 is Base64.DEFAULT.
        assertEquals("记住：选甲", String(Base64.decode(column("select noteBook from DX where QID = 1"), 0)))
        controller.pause().stop().destroy()
        val reopened = openSet("单选题").get()
        tap(reopened, R.id.imageView3)
        // The saved note is loaded again after the screen is destroyed and reopened.
        assertEquals("记住：选甲", dialog().getInputField().text.toString())

        TestSupport.dialog().dismiss()
        tap(reopened, R.id.imageView5)
        dialog().getInputField().setText("3")
        press(WhichButton.POSITIVE)
        // The go-to input counts from 1, so "3" moves the pager to index 2.
        assertEquals(2, reopened.viewPager.currentItem)
    }

    @Test
    fun fontFileBecomesTheCardFont() {
        // The font is placed in the external files root, one level above the Font folder, where
        // the picker lists it.
        File(TestSupport.app.getExternalFilesDir("Font")!!.parentFile, "my.ttf").writeBytes(TestSupport.app.assets.open("ubuntu_mono.ttf").readBytes())
        val activity = openSet("判断题").get()
        tap(activity, R.id.imageView9)
        idleUntil { dialogTexts().contains("my.ttf") }
        TestSupport.click(dialog().window!!.decorView, "my.ttf")
        press(WhichButton.POSITIVE)
        // The chosen font is copied into the Font folder as main.ttf.
        assertTrue(File(activity.getExternalFilesDir("Font"), "main.ttf").exists())
        // Page 2 is built after the change, so it shows whether new cards use the chosen font.
        activity.viewPager.setCurrentItem(2, false)
        idleUntil { page(activity, 2) != null }
        assertNotEquals(Typeface.DEFAULT, page(activity, 2)!!.findViewById<TextView>(R.id.title).typeface)
    }

    @Test
    fun pickedBackgroundShowsAndClearRemovesIt() {
        val picture = File(Environment.getExternalStorageDirectory(), "Pictures/bg.png")
        picture.parentFile!!.mkdirs()
        picture.outputStream().use { Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val activity = openSet("判断题").get()
        tap(activity, R.id.imageView4)
        press(WhichButton.POSITIVE)
        val request = shadowOf(activity).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(ImageSelectorActivity::class.java, request.intent).setup().get()
        val list = picker.window.decorView.let { TestSupport.find(it, ListView::class.java).first() }
        list.performItemClick(list, 0, 0)
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        idleUntil { activity.findViewById<View>(R.id.activity_test_new).background is BitmapDrawable }
        val images = activity.getExternalFilesDir("Image")
        // One picked picture is saved as two files, one for the screen and one for the bottom bar.
        assertTrue(File(images, "win_back_ground.img").exists() && File(images, "win_back_ground_bottom.img").exists())
        assertTrue(activity.findViewById<View>(R.id.bottom_bar).background is BitmapDrawable)

        val saved = File(images, "win_back_ground.img").length()
        tap(activity, R.id.imageView4)
        press(WhichButton.POSITIVE)
        // A cancelled pick leaves the saved image as it was and does not close the screen.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(saved, File(images, "win_back_ground.img").length())
        assertFalse(activity.isFinishing)

        tap(activity, R.id.imageView4)
        press(WhichButton.NEGATIVE)
        assertFalse(File(images, "win_back_ground.img").exists() || File(images, "win_back_ground_bottom.img").exists())
        assertFalse(activity.findViewById<View>(R.id.activity_test_new).background is BitmapDrawable)
    }

    @Test
    fun whiteNoisePlaysLoopsAndFollowsTheNotification() {
        val track = File(TestSupport.app.getExternalFilesDir("BGM"), "rain.mp3")
        // The file's bytes are never decoded: the registered MediaInfo, 60 seconds with no delay,
        // is what lets the shadow player prepare and play it.
        track.writeBytes(ByteArray(16))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.path), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val activity = openSet("判断题").get()
        tap(activity, R.id.imageView8)
        TestSupport.click(dialog().window!!.decorView, "rain.mp3")
        press(WhichButton.POSITIVE)
        assertTrue(MediaManager.mediaPlayer.isPlaying)
        val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The player notification is posted with id 6, and the track choice leaves no "options"
        // extra on its content intent.
        val notification = shadowOf(nm).getNotification(6)
        assertNotNull(notification)
        assertNull(shadowOf(notification.contentIntent).savedIntent.getStringExtra("options"))

        // The first action starts NotificationService; the service is built from that intent by
        // hand and toggles playback to paused.
        notification.actions[0].actionIntent.send()
        val pause = shadowOf(TestSupport.app).nextStartedService
        Robolectric.buildService(NotificationService::class.java, pause).create().startCommand(0, 1)
        assertFalse(MediaManager.mediaPlayer.isPlaying)
        shadowOf(nm).getNotification(6).actions[0].actionIntent.send()
        // Sent a second time, the same action resumes playback.
        Robolectric.buildService(NotificationService::class.java, shadowOf(TestSupport.app).nextStartedService).create().startCommand(0, 2)
        assertTrue(MediaManager.mediaPlayer.isPlaying)

        // Restarted by the system with no intent, the service goes on.
        val service: Service = Robolectric.buildService(NotificationService::class.java).create().get()
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 3))
        // A track picked while paused plays in place of the old one.
        val wind = File(track.parentFile, "wind.ogg").apply { writeBytes(ByteArray(16)) }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wind.path), ShadowMediaPlayer.MediaInfo(60_000, 0))
        shadowOf(nm).getNotification(6).actions[0].actionIntent.send()
        Robolectric.buildService(NotificationService::class.java, shadowOf(TestSupport.app).nextStartedService).create().startCommand(0, 4)
        // The action sent again pauses before a new track is picked.
        assertFalse(MediaManager.mediaPlayer.isPlaying)
        // As on a device, a call in the wrong state throws.
        shadowOf(MediaManager.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT)
        tap(activity, R.id.imageView8)
        TestSupport.click(dialog().window!!.decorView, "wind.ogg")
        press(WhichButton.POSITIVE)
        assertTrue(MediaManager.mediaPlayer.isPlaying)
        // The notification text follows the track now playing.
        assertEquals("wind.ogg", shadowOf(nm).getNotification(6).extras.getString("android.text"))
    }

    @Test
    fun unfinishedButtonsToastAndDeveloperLogShows() {
        SettingManager.setValue(Preferences.DEVELOPER.name, true)
        SettingManager.setValue(Preferences.DEVELOPER_SHUATI_LOGCAT.name, true)
        val activity = openSet("判断题").get()
        // Both buttons only show a toast, and ShadowToast.reset() makes sure each toast checked is
        // the new one.
        for (id in listOf(R.id.imageView1, R.id.imageView2)) {
            ShadowToast.reset()
            tap(activity, id)
            assertEquals("还没做", ShadowToast.getTextOfLatestToast())
        }
        // With both developer flags set, the log panel is shown and holds a line for the study
        // session type.
        assertEquals(View.VISIBLE, activity.findViewById<ScrollView>(R.id.sv).visibility)
        val lines = TestSupport.texts(activity.findViewById<LinearLayout>(R.id.logcat))
        assertTrue(lines.toString(), lines.any { it.startsWith("type:STUDY") })
    }
}
