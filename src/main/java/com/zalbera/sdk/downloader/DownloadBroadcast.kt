/*
 * Watches DownloadManager completion broadcasts for one download id, reads that download's row to
 * learn its status and reason, and reports the result to a listener with a matching Toast. A
 * poller reads isFinish and calls update() for progress; onReceive sets isFinish once the matching
 * row is found, which ends that polling. On the successful and failed statuses it also calls the
 * uninstall listener so the owner can unregister this receiver. That listener is dereferenced with
 * !! on those two paths, so it is expected to be set before a completion broadcast arrives.
 */
package com.zalbera.sdk.downloader

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

/**
 * 下载完成广播
 */
class DownloadBroadcast(private val id: Long, context: Context) : BroadcastReceiver() {
    /**
     * Fetched once at construction and used by both onReceive and update.
     */
    private val downloadManager= context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    /**
     * Read by the polling thread in Downloader; only onReceive sets it, and nothing resets it to
     * false.
     */
    var isFinish: Boolean = false
        private set
    var onDownloadFinishListener: OnDownloadFinishListener? = null
    var onBroadcastUninstallListener: OnBroadcastUninstallListener? = null

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
            // Defaults to -1 when the extra is missing, so such intents fail the id check below.
            val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            // Completion broadcasts for other downloads are ignored; only the id given to the
            // constructor is handled.
            if (downloadId == id) {
                val query = DownloadManager.Query()
                query.setFilterById(downloadId)
                val cursor = downloadManager.query(query)
                if (cursor != null && cursor.moveToFirst()) {//移动到第一条
                    val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    val reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))
                    // Set before the listener check so the polling loop stops even when no
                    // listener is attached.
                    isFinish = true
                    if (onDownloadFinishListener == null) {
                        // Closed here because this early return skips the close after the if
                        // block.
                        cursor.close()
                        return
                    }
                    // Each status maps to one callback, and the raw reason code is passed on; a
                    // status matching no branch only marks the download finished.
                    when (status) {
                        DownloadManager.STATUS_PAUSED -> {
                            Toast.makeText(context, "下载暂停:$reason", Toast.LENGTH_SHORT).show()
                            onDownloadFinishListener!!.onDownloadPaused(reason)
                        }
                        DownloadManager.STATUS_PENDING -> {
                            Toast.makeText(context, "等待下载:$reason", Toast.LENGTH_SHORT).show()
                            onDownloadFinishListener!!.onDownloadPending(reason)
                        }
                        DownloadManager.STATUS_RUNNING -> {
                            Toast.makeText(context, "下载中:$reason", Toast.LENGTH_SHORT).show()
                            onDownloadFinishListener!!.onDownloadRunning(reason)
                        }
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            Toast.makeText(context, "下载完成:$reason", Toast.LENGTH_SHORT).show()
                            // The title column is what onDownloadSuccessful receives as its name.
                            val title=cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE))
                            onDownloadFinishListener!!.onDownloadSuccessful(title)
                            // Only the successful and failed branches trigger unregistration;
                            // paused, pending and running leave the receiver registered.
                            onBroadcastUninstallListener!!.onUninstall()
                        }
                        DownloadManager.STATUS_FAILED -> {
                            Toast.makeText(context, "下载失败:$reason", Toast.LENGTH_SHORT).show()
                            onDownloadFinishListener!!.onDownloadFailed(reason)
                            onBroadcastUninstallListener!!.onUninstall()
                        }
                    }
                }
                // Covers both a null cursor and a cursor with no row for this id.
                cursor?.close()
            }
        }
    }

    /**
     * Percentage received, e.g. 2,500,000 of 10,000,000 bytes gives 25. Multiplying by 100 before
     * dividing keeps integer division from truncating to 0. Returns 0 when no row exists for the
     * id or the total size is not known yet.
     */
    fun update(): Int {
        val query = DownloadManager.Query().setFilterById(id)
        // use closes the cursor on every return path, including the early return of 0.
        downloadManager.query(query).use { c ->
            if (c.moveToFirst()) {
                val columnBytesDownloadedSoFar = c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                val totalSize = c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                if (totalSize <= 0) return 0
                return ((c.getLong(columnBytesDownloadedSoFar) * 100) / totalSize).toInt()
            }
        }
        return 0
    }

    /**
     * One callback per DownloadManager status that onReceive handles.
     */
    interface OnDownloadFinishListener {
        fun onDownloadFailed(reason: Int)

        fun onDownloadPaused(reason: Int)

        fun onDownloadPending(reason: Int)

        fun onDownloadRunning(reason: Int)

        fun onDownloadSuccessful(name: String)
    }

    /**
     * Called after a success or failure outcome so the owner can unregister the receiver.
     */
    interface OnBroadcastUninstallListener{
        fun onUninstall()
    }
}
