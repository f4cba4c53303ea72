// Stand-in for the Pump download library (com.huxq17.pump, not served here): downloads a URL into a file over
// HTTP on a worker thread, one task per id; deleteById cancels a running task and forgets it.
package com.huxq17.download

import java.io.File
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

object Pump {
    private val tasks = ConcurrentHashMap<String, Thread>()

    /** Calls onDone with the file when it is complete, or with null when the download fails or is cancelled. */
    @JvmStatic
    fun download(id: String, url: String, file: File, onDone: (File?) -> Unit) {
        val task = Thread {
            val done = try {
                file.parentFile?.mkdirs()
                URL(url).openStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (!Thread.currentThread().isInterrupted) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                        }
                    }
                }
                !Thread.currentThread().isInterrupted
            } catch (e: Exception) {
                false
            }
            tasks.remove(id)
            if (!done) file.delete()
            onDone(if (done) file else null)
        }
        tasks[id] = task
        task.start()
    }

    @JvmStatic
    fun deleteById(id: String?) {
        tasks.remove(id ?: return)?.interrupt()
    }
}
