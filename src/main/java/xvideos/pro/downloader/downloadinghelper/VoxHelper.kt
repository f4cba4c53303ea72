/*
 * Downloads an HLS master playlist on a new thread and collects, for each variant it lists, the
 * variant's resolution and the URLs of its segments. The master is read line by line. A RESOLUTION
 * tag sets the current width and height, and each URI line triggers a blocking fetch of that
 * variant playlist. Its segment lines are turned into URLs and stored with that width and height.
 * The result, or null on any failure, is passed to the handler from the worker thread, and the
 * first handler argument is null on both paths.
 */
package xvideos.pro.downloader.downloadinghelper

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL

import xvideos.pro.downloader.model.DownloadVideoData
import xvideos.pro.downloader.model.M3U8VideoDetails

class VoxHelper() {

    /**
     * A playlist that can't be read or parsed, the master's URL included, gives the handler null.
     */
    fun startParse(
        url: String,
        webViewTitle: String,
        handler: (video: DownloadVideoData?, m3U8VideoDetails: M3U8VideoDetails?) -> Unit
    ) {
        // The master playlist connection is opened on the worker thread, when run first reads it
        val runnable = object : Runnable {
            val connection by lazy { URL(url).openConnection() }
            val inputStream by lazy { connection.getInputStream() }
            private var videoResolutionAndTsFileList =
                mutableListOf<M3U8VideoDetails.VideoResolutionAndTsFile>()

            // Base against which relative variant URIs in the master are resolved.
            private var masterUrl = url
            private var resolutionM3U8: String? = null

            // Holds the last RESOLUTION seen and isn't reset after a variant, so a URI line with
            // no tag before it reuses the previous pair, or null for the first variant.
            private var width: Int? = null
            private var height: Int? = null

            override fun run() {
                try {
                    inputStream.bufferedReader().forEachLine {

                        // Blank lines are ignored.
                        if (it.isNotBlank()) {
                            if (it.startsWith("#")) {

                                if (it.contains("RESOLUTION", ignoreCase = true)) {
                                    // From a tag like
                                    // #EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=1280x720,CODECS=...
                                    // this takes 1280x720 and yields width 1280 and height 720. A
                                    // malformed value throws and makes the whole call report null.
                                    val qlt = it.substringAfterLast("RESOLUTION=").substringBefore(",")
                                        .split("x")
                                    width = qlt[0].toInt()
                                    height = qlt[1].toInt()
                                }
                            } else {
                                // Relative URIs resolve against the master's directory, so ".../a/master.m3u8"
                                // plus "720p.m3u8" gives ".../a/720p.m3u8"; absolute ones stay.
                                resolutionM3U8 = URL(URL(masterUrl), it).toString()

                                // Variants are fetched one after another on this same thread, so
                                // total time grows with the number of variants.
                                val variantConnection = URL(resolutionM3U8).openConnection()
                                val variantInputStream = variantConnection.getInputStream()
                                val variantLines = BufferedReader(InputStreamReader(variantInputStream)).use { it.readLines() }
                                val tsFiles = mutableListOf<String>()

                                variantLines.forEach {
                                    if (!it.startsWith("#") && it.isNotBlank())
                                        // Segment names are joined to the variant's directory by
                                        // string concatenation: .../a/720p.m3u8 with seg0.ts gives
                                        // .../a/seg0.ts.
                                        tsFiles.add(resolutionM3U8?.substringBeforeLast("/") + "/" + it)
                                }

                                videoResolutionAndTsFileList.add(
                                    M3U8VideoDetails.VideoResolutionAndTsFile(
                                        width, height, tsFiles
                                    )
                                )

                            }
                        }
                    }

                    // The first URL is the first segment of the first variant in playlist order,
                    // not of the lowest entry. If that variant has no segments, [0] throws and the
                    // handler gets null, null. sortedBy places null heights first.
                    val m3U8VideoDetails = if (videoResolutionAndTsFileList.isNotEmpty()) {
                        M3U8VideoDetails(
                            webViewTitle,
                            videoResolutionAndTsFileList[0].tsFileList!![0],
                            0,
                            videoResolutionAndTsFileList.sortedBy { it.height }
                        )
                    } else {
                        null
                    }

                    // This runs on the worker thread, so callers that touch UI must switch threads
                    // themselves.
                    handler.invoke(null, m3U8VideoDetails)
                } catch (e: Exception) {
                    handler.invoke(null, null)
                }
            }
        }

        // startParse returns at once, and the result arrives only through the handler.
        Thread(runnable).start()
    }
}
