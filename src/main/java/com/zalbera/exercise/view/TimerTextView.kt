/*
 * Shows a countdown and calls a listener when it reaches zero. start() launches a worker thread
 * that takes one second off millisSecond and sleeps a second on each tick. It then posts the
 * remaining time as mm:ss text to the main thread. pause() clears proceed so the worker stops, and
 * resume() sets proceed again and launches a fresh worker that continues from the remaining time.
 */
package com.zalbera.exercise.view

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.zalbera.exercise.manager.SettingManager
import com.zalbera.exercise.objects.Listener
import com.zalbera.exercise.objects.Preferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TimerTextView : AppCompatTextView {

    var onTimeFinish: Listener.OnTimeFinish? = null
    /**
     * The UE_TIME setting is read as minutes: for example, 60 gives 3_600_000 ms. It is read once,
     * when the view is constructed.
     */
    var millisSecond = (SettingManager.getValue(Preferences.UE_TIME.name, 60) * 60_000)
    /**
     * Read by the worker thread at each loop check. False ends the loop without calling
     * onTimeFinish.
     */
    @Volatile
    var proceed = true
    /** The one thread that counts; one left over from before a pause stops at its next tick. */
    @Volatile
    private var ticker: Thread? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    fun start() {
        ticker = object : Thread() {
            override fun run() {
                while (millisSecond > 0 && proceed && ticker == this) {
                    millisSecond -= 1000
                    sleep(1000)
                    // View text may only be changed on the main thread, so each tick posts its
                    // update through a Handler on the main looper.
                    Handler(context.mainLooper).post(object : Runnable {
                        override fun run() {
                            text = SimpleDateFormat("mm:ss", Locale.CHINESE).format(Date(millisSecond.toLong()))
                        }

                    })
                }

                // Reached only when the time has run out, not after a pause or after a newer
                // worker has taken over. onFinish then runs on this worker thread, not on the main
                // thread.
                if (millisSecond <= 0 && proceed && ticker == this) {
                    if (null != onTimeFinish) {
                        onTimeFinish?.onFinish()
                    }
                }
            }
        }
        ticker!!.start()
    }

    /**
     * The worker checks this only between ticks, so a tick already sleeping still finishes and
     * shows its value.
     */
    fun pause() {
        proceed = false
    }

    fun resume() {
        proceed = true
        // start() replaces ticker, so a worker still sleeping from before the pause exits rather
        // than counting alongside the new one.
        start()
    }
}
