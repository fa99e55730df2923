/*
 * Tracks the app's activities through lifecycle callbacks and installs a crash handler that, when
 * it reports a crash, finishes every tracked activity except the latest one. It then writes the
 * crash trace to Logger and uses that latest activity to open FeedbackActivity with the collected
 * log before exiting the process. The activity field and the list are shared by the lifecycle
 * callbacks and the crash callback. The callbacks are registered before the handler becomes the
 * default, so activities are already tracked when a crash is reported.
 */
package com.zalbera.exercise

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.zalbera.exercise.activities.FeedbackActivity
import com.zalbera.exercise.manager.NotificationManager
import com.zalbera.exercise.objects.Logger
import com.zalbera.sdk.crashhandler.PeanutUncaughtExceptionHandler
import com.zalbera.sdk.crashhandler.PeanutUncaughtExceptionHandler.OnExceptionCaught
import kotlin.system.exitProcess

class BasedApplication : Application() {
    /**
     * Most recently created or resumed activity; it stays null until the first activity is
     * created.
     */
    private var activity: Activity? = null
    /**
     * Activities that were created and not yet destroyed, kept in creation order.
     */
    private val shouldBeFinishedActivities = ArrayList<Activity>()
    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
                this@BasedApplication.activity = activity
                shouldBeFinishedActivities.add(activity)
            }

            override fun onActivityStarted(activity: Activity) {

            }

            override fun onActivityResumed(activity: Activity) {
                this@BasedApplication.activity = activity
            }

            override fun onActivityPaused(activity: Activity) {

            }

            override fun onActivityStopped(activity: Activity) {

            }

            override fun onActivitySaveInstanceState(
                activity: Activity,
                bundle: Bundle
            ) {

            }

            override fun onActivityDestroyed(activity: Activity) {
                shouldBeFinishedActivities.remove(activity)
            }
        })
        // The handler reports crashes through OnExceptionCaught and takes effect only once it is
        // set as the process default below.
        val instance =
            PeanutUncaughtExceptionHandler()
        instance.init(this)
        instance.setLogcatEnabled(true)
        instance.setOnExceptionCaught(object : OnExceptionCaught {
            override fun OnCaught(thread: Thread, throwable: Throwable) {

            }

            override fun OnCaught(message: String?, content: String) {
                // Keep the current activity alive so it can launch the feedback screen
                activity?.let { shouldBeFinishedActivities.remove(it) }
                // Every other live activity is finished, so only the feedback screen is left when
                // the process ends.
                for (a in shouldBeFinishedActivities) {
                    a.finish()
                }
                Logger.add("==========Crash Trace==========")
                Logger.add(message ?: "")
                Logger.add(content)
                Log.e("crash", content)
                // The log is read after the trace lines are added, so the "log" extra includes
                // this crash.
                activity!!.startActivity(
                    Intent(
                        activity,
                        FeedbackActivity::class.java
                    ).putExtra("log", Logger.get())
                )
                activity!!.finish()
                // Ends the crashed process with status 0 right after asking for the feedback
                // screen.
                exitProcess(0)
            }
        })
        // Only from here on do uncaught exceptions on any thread go to this handler.
        Thread.setDefaultUncaughtExceptionHandler(instance)
        NotificationManager.createAllNotificationChannels(this)
    }
}
