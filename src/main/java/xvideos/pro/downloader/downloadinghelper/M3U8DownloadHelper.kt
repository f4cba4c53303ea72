/*
 * One app-wide instance works through a queue whose first entry is the download in progress,
 * running a single worker thread at a time. addDownload appends an entry and starts the worker
 * only when none is running. When the worker ends, a post to the main thread records the file or
 * deletes it, removes the entry and starts the next. cancelCurrentDownloadAndStartAnother
 * interrupts the worker, deletes its file and moves on. Progress and onChange are only touched on
 * the main thread.
 */
package xvideos.pro.downloader.downloadinghelper

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import xvideos.pro.downloader.helpers.recordDownload
import xvideos.pro.downloader.model.M3U8VideoDetails

/**
 * Downloads queued HLS videos one at a time: the segments of the selected resolution are fetched in order
 * into one file, which is then recorded in Downloads. The queue holds the current download too.
 */
class M3U8DownloadHelper private constructor(private val context: Context) {
    /**
     * A copy-on-write list, so it can be iterated while entries are added or removed without a
     * ConcurrentModificationException.
     */
    val m3u8VideoDetailsList: MutableList<M3U8VideoDetails> = CopyOnWriteArrayList()
    /**
     * Set only by startNext when the queue has an entry; reading it before the first download
     * throws.
     */
    lateinit var m3u8VideoDetails: M3U8VideoDetails
    /** Percent of the current download's segments fetched. */
    var progress = 0
    /** Called on the main thread when the queue or the progress changes. */
    var onChange: (() -> Unit)? = null
    private var worker: Thread? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    fun addDownload(details: M3U8VideoDetails) {
        // This timestamp later serves as the download id passed to recordDownload.
        details.createTime = System.nanoTime()
        m3u8VideoDetailsList.add(details)
        // A null worker means nothing is running; otherwise the new entry waits its turn.
        if (worker == null) startNext()
    }

    fun cancelCurrentDownloadAndStartAnother() {
        // Interrupt only sets a flag, which the worker checks between segments, so the segment
        // being copied can still finish.
        worker?.interrupt()
        worker = null
        File(m3u8VideoDetails.downloadLocation!!).delete()
        m3u8VideoDetailsList.remove(m3u8VideoDetails)
        startNext()
    }

    /**
     * With an empty queue this only resets progress and notifies listeners.
     */
    private fun startNext() {
        progress = 0
        val next = m3u8VideoDetailsList.firstOrNull()
        if (next != null) {
            m3u8VideoDetails = next
            worker = Thread { download(next) }.also { it.start() }
        }
        onChange?.invoke()
    }

    private fun download(details: M3U8VideoDetails) {
        val file = File(details.downloadLocation!!)
        // With no resolution selected the first one is used; a null segment list gives an empty
        // file that still counts as done.
        val segments = details.videoResolutionAndTsFile!![details.selectedResolution ?: 0].tsFileList.orEmpty()
        val done = try {
            file.parentFile?.mkdirs()
            file.outputStream().use { output ->
                segments.forEachIndexed { index, segment ->
                    if (Thread.currentThread().isInterrupted) return
                    URL(segment).openStream().use { it.copyTo(output) }
                    mainHandler.post {
                        // The identity check keeps a replaced download from overwriting the next
                        // one's progress. For example, segment 3 of 8 gives 3 * 100 / 8 = 37.
                        if (m3u8VideoDetails === details) progress = (index + 1) * 100 / segments.size
                        onChange?.invoke()
                    }
                }
            }
            true
        } catch (e: Exception) {
            false
        }
        // The thread is captured here so the main-thread post can tell whether this worker is
        // still the current one.
        val thread = Thread.currentThread()
        mainHandler.post {
            // A cancelled download has been replaced already.
            if (worker !== thread) return@post
            worker = null
            // A finished file is recorded under its createTime id; on failure the partial file is
            // removed.
            if (done) context.recordDownload(file.path, details.downloadFrom, details.createTime.toString()) else file.delete()
            m3u8VideoDetailsList.remove(details)
            startNext()
        }
    }

    companion object {
        @Volatile
        private var instance: M3U8DownloadHelper? = null

        /**
         * Double-checked locking around a volatile field creates a single instance, holding the
         * application context rather than an activity.
         */
        fun getInstance(context: Context): M3U8DownloadHelper =
            instance ?: synchronized(this) {
                instance ?: M3U8DownloadHelper(context.applicationContext).also { instance = it }
            }
    }
}
