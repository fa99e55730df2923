/*
 * Settings screen that downloads a JSON index on a worker thread and shows one card per entry.
 * Each array element is mapped by Gson onto OnlineDatabaseItem and posted to the main thread as an
 * inflated card. A card's download button starts ComponentActivity with download extras after a
 * one-second delay. The progress bar shown in onCreate is hidden, and a result Snackbar shown,
 * once refresh finishes, whether it succeeds or fails.
 */
package com.zalbera.exercise.activities.settings

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.zalbera.exercise.R
import com.zalbera.exercise.activities.ComponentActivity
import com.zalbera.exercise.objects.Http
import com.sackcentury.shinebuttonlib.ShineButton
import org.json.JSONArray

class DownloadActivity : Setting() {
    /**
     * Created during construction on the main thread, so runnables posted from worker threads run
     * where views may be changed.
     */
    val handler: Handler = Handler()
    private var linearLayout: LinearLayout? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        linearLayout = findViewById<LinearLayout>(R.id.list)

        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        // The network request runs on this thread, not in onCreate itself.
        object : Thread() {
            override fun run() {
                refresh()
            }
        }.start()
    }

    /**
     * Runs on the worker thread and changes views only through handler.post. Posts run in order,
     * so the list is cleared before any card is added and the Snackbar comes last. If parsing
     * fails partway, cards already posted stay in the list.
     */
    fun refresh() {
        Log.v("refresh", "true")
        // Stays as the success text unless the catch replaces it with the failure text plus the
        // exception's message.
        var result = "加载成功"
        val http = Http()

        try {
            http.setGet("https://files.example/p/Resources/d/Resources/git/raw/master/com.zalbera.exercise/DBS/index_1.json").run()
            // A body that is not a JSON array throws here and goes to the catch before anything is
            // posted.
            val array = JSONArray(http.body)

            handler.post(object : Runnable {
                override fun run() {
                    linearLayout!!.removeAllViews()
                }
            })

            for (i in 0..<array.length()) {
                val jsonObject = array.getJSONObject(i)
                // Gson matches JSON keys to the field names below, and a missing key leaves its
                // field null.
                val onlineDatabaseItem = Gson().fromJson(jsonObject.toString(), OnlineDatabaseItem::class.java)

                handler.post(object : Runnable {
                    override fun run() {
                        linearLayout!!.addView(getOnlineItemCardView(onlineDatabaseItem))
                    }
                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
            result = "加载失败：" + e.localizedMessage
        }

        // Reached on both paths, so the progress bar is always hidden.
        handler.post(object : Runnable {
            override fun run() {
                Snackbar.make(findViewById<LinearLayout>(R.id.list), result, Snackbar.LENGTH_SHORT).show()
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        })
    }

    private fun getOnlineItemCardView(online: OnlineDatabaseItem): View {
        val view = LayoutInflater.from(this).inflate(R.layout.activity_download_online_db, null)
        view.findViewById<TextView>(R.id.textView6).text = online.name
        view.findViewById<TextView>(R.id.textView12).text = online.vern
        view.findViewById<TextView>(R.id.textView13).text = online.auth
        view.findViewById<TextView>(R.id.textView15).text = online.desc
        view.findViewById<ShineButton>(R.id.download).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@DownloadActivity, ComponentActivity::class.java)
                intent.putExtra("COMMAND", "download")
                intent.putExtra("TYPE", "Database")
                // Path and version joined by a space, e.g. path "a.db" and version "2" give "a.db
                // 2", and a null field appears as "null".
                intent.putExtra("DESC", online.path + " " + online.vern)
                intent.putExtra("URL", "https://files.example/p/Resources/d/Resources/git/raw/master/com.zalbera.exercise/DBS/" + online.path)
                intent.putExtra("PATH", online.path)
                intent.putExtra("CHS", online.name)
                intent.putExtra("SHA1", online.sha1)

                // The wait runs on its own thread so the UI keeps responding, and the activity
                // starts from the handler afterwards.
                object : Thread() {
                    override fun run() {
                        sleep(1000)
                        handler.post(object : Runnable {
                            override fun run() {
                                startActivity(intent)
                            }
                        })
                    }
                }.start()
            }
        })
        return view
    }

    /**
     * Field names must equal the keys in index_1.json for Gson to fill them.
     */
    inner class OnlineDatabaseItem {
        var path: String? = null
        var name: String? = null
        var vern: String? = null
        var auth: String? = null
        var desc: String? = null
        var sha1: String? = null
    }
}
