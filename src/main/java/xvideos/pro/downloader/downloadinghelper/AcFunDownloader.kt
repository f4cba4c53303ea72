/*
 * Reads a playlist from url on a new thread and reports it only through the handler's second
 * argument; the first argument is always null. Non-blank lines that do not start with # are taken
 * as segment names and resolved against the url's directory. All segments go into a single
 * resolution entry with fixed values, which becomes the M3U8VideoDetails passed to the handler.
 */
package xvideos.pro.downloader.downloadinghelper

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import xvideos.pro.downloader.model.DownloadVideoData
import xvideos.pro.downloader.model.M3U8VideoDetails

class AcFunDownloader {
    /**
     * handler is called on the worker thread, not the caller's thread; a playlist that can't be read
     * gives it null.
     */
    fun startParse(
        url: String,
        webViewTitle: String,
        handler: (DownloadVideoData?, M3U8VideoDetails?) -> Unit
    ) {
        Thread {
            try {
                val webPageContent = URL(url).openConnection().getInputStream()
                val reader = BufferedReader(InputStreamReader(webPageContent))
                // use closes the reader, and the connection stream under it, after all lines are
                // read.
                val webPageContentList = reader.use { it.readLines() }

                val tsUrlList: MutableList<String> = mutableListOf()
                for (line in webPageContentList) {
                    if (!line.startsWith("#") && line.isNotBlank()) {
                        // Example: url "h/p/index.m3u8" and line "seg1.ts" give "h/p/seg1.ts".
                        tsUrlList.add(url.substringBeforeLast("/") + "/" + line)
                    }
                }
                val videoResList =
                    mutableListOf<M3U8VideoDetails.VideoResolutionAndTsFile>()

                           // One fixed entry holds every segment, so the list is never empty at
                           // this point.
                           videoResList.add(M3U8VideoDetails.VideoResolutionAndTsFile(1208, 720, tsUrlList))

                if (videoResList.isNotEmpty()) {
                    with(videoResList) {
                        // tsFileList!![0] throws when the playlist has no segment lines, and the
                        // handler gets null.
                        val m3u8VideoResDetails = M3U8VideoDetails(
                            title = webViewTitle,
                            tsPrefixUrl = this[0].tsFileList!![0],
                            selectedResolution = 0,
                            videoResolutionAndTsFile = videoResList.sortedBy { it.height }
                        )
                        handler(null, m3u8VideoResDetails)
                    }
                } else {
                    handler(null, null)
                }
            } catch (e: Exception) {
                // Any failure while fetching or building the details reaches the handler as two
                // nulls.
                handler(null, null)
            }
        }.start()
    }
}
