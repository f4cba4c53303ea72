/*
 * Reads a Dailymotion stream manifest and turns each long line starting with # into a
 * VideoResolution holding a URI and a height, with width 0. The read runs on a new thread that is
 * joined at once, so the caller still blocks until it ends.
 */
package xvideos.pro.downloader.downloadinghelper

import java.net.URL
import xvideos.pro.downloader.model.VideoResolution

class DailymotionHelper(private val manifestUrl: String) {

    private val resolutionList = mutableListOf<VideoResolution>()

    //returns resolutions list
    fun startParse(): List<VideoResolution> {
        val scanningThread = Thread {
            try {
                URL(manifestUrl).openConnection().getInputStream().bufferedReader()
                    .forEachLine { line ->
                        if (line.length>10&&line.startsWith("#")) {
                            // Skipping three characters past the first E= also passes an opening
                            // quote, so E="720" yields 720.
                            val afterResolution = line.substring(line.indexOf("E=") + 3)
                           val resolution =  afterResolution.substringBefore("\"").toInt()

                            val subline = afterResolution.substring(afterResolution.indexOf("URI=") + 5, afterResolution.indexOf("#"))

                            resolutionList.add(VideoResolution(subline,0,resolution,null))
                        }
                    }
            } catch (e: Exception) {
                // Any failure empties the list, so the caller gets nothing rather than part of it.
                resolutionList.clear()
            }
        }
        scanningThread.start()
        scanningThread.join()
        return resolutionList
    }
}
