/*
 * Starts a DownloadManager download of url into file, registers a DownloadBroadcast for the
 * returned id, and polls progress once a second on a background thread until that broadcast marks
 * the download finished. Percentages go to onProgressUpdateListener, while status outcomes reach
 * onDownloadFinishListener through the broadcast, which calls back into uninstall to unregister
 * itself. Each call to download() replaces downloadId and the stored receiver.
 */
package com.zalbera.sdk.downloader

import android.app.DownloadManager
import android.content.Context
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import java.io.File

class Downloader(
    private val context: Context,
    private val file: File,
    private val url: String,
    private val onDownloadFinishListener:DownloadBroadcast.OnDownloadFinishListener,
    private val onProgressUpdateListener: OnProgressUpdateListener
) {
    /**
     * Stays 0 when enqueue is skipped below KITKAT.
     */
    private var downloadId: Long =0
    private var mDownloadBroadcast: DownloadBroadcast?=null

    fun download() {
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = DownloadManager.Request(Uri.parse(url))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationUri(Uri.fromFile(file))
        // Below API 19 nothing is enqueued, so the receiver is built with id 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            downloadId = downloadManager.enqueue(request)
        }

        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)//监听下载完成
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED)//监听单击通知
        filter.addAction(DownloadManager.ACTION_VIEW_DOWNLOADS)//监听查看下载列表
        // Built after enqueue so the receiver filters on the real download id.
        mDownloadBroadcast=DownloadBroadcast(downloadId,context)
        mDownloadBroadcast!!.onDownloadFinishListener=onDownloadFinishListener
        mDownloadBroadcast!!.onBroadcastUninstallListener=object  : DownloadBroadcast.OnBroadcastUninstallListener{
            override fun onUninstall() {
                uninstall()
            }

        }
        // Registered on this context, so uninstall must unregister on the same one.
        context.registerReceiver(mDownloadBroadcast, filter) //注册下载完成的广播
        object : Thread() {
            override fun run() {
                // Exits only once isFinish is true; onUpdate runs on this background thread, not
                // the main thread.
                while (!mDownloadBroadcast!!.isFinish) {
                    onProgressUpdateListener.onUpdate(mDownloadBroadcast!!.update())
                    try {
                        // An interrupt is logged and the loop keeps polling.
                        sleep(1000)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
            }
        }.start()
    }

    private fun uninstall(){
        context.unregisterReceiver(mDownloadBroadcast) //卸载广播
    }

    interface OnProgressUpdateListener {
        fun onUpdate(percentage: Int)
    }
}
