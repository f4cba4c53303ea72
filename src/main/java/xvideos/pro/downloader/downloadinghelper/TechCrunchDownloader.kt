/*
 * Reads an HLS master playlist on a new thread, downloads every variant playlist it lists, and
 * hands the variants, sorted by height, to the handler as one M3U8VideoDetails. Fields of the
 * anonymous Runnable carry the parse state: the latest RESOLUTION tag's width and height are
 * attached to the variant from the next URI line. The handler runs on the worker thread, and its
 * first argument is always null.
 */
package xvideos.pro.downloader.downloadinghelper

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL

import xvideos.pro.downloader.model.DownloadVideoData
import xvideos.pro.downloader.model.M3U8VideoDetails

class TechCrunchDownloader {
    /**
     * Returns at once after starting the thread. The handler later gets null details if no variant
     * was found or if any read or parse step threw.
     */
    fun startParse(
        url: String, webViewTitle: String,
        handler: (downloadVideoData: DownloadVideoData?, m3U8VideoDetails: M3U8VideoDetails?) -> Unit,
    ) {
        val thread = Thread(object : Runnable {
            // The master playlist connection is opened on the worker thread, when run first reads it
            val connection by lazy { URL(url).openConnection() }
            val inputStream by lazy { connection.getInputStream() }

            private var masterUrl : String? = url
            private var resolutionM3U8 : String?=null
            private var videoResolutionAndTsFileList = mutableListOf<M3U8VideoDetails.VideoResolutionAndTsFile>()
            // Width and height carry over between URI lines, so a variant without its own
            // RESOLUTION tag takes the previous size, or null.
            private var width:Int? = null
            private var height:Int? = null

            override fun run() {
                try {
                    inputStream.bufferedReader().forEachLine {
                        // Blank lines are skipped.
                        if (it.isNotBlank()) {
                            if (it.startsWith("#")) {
                                // A tag line with RESOLUTION=WxH gives the size, so
                                // "RESOLUTION=1280x720,CODECS=..." gives 1280 and 720.
                                if (it.contains("RESOLUTION=")) {
                                    val resolution = it.substringAfterLast("RESOLUTION=").substringBefore(",")
                                    val list = resolution.split("x")
                                    width = list[0].toInt()
                                    height = list[1].toInt()
                                }
                            } else {
                                // Relative variant URIs are resolved against the master playlist's directory; absolute ones stay
                                resolutionM3U8 = URL(URL(masterUrl!!), it).toString()
                                val variantInputStream = URL(resolutionM3U8).openConnection().getInputStream()
                                val variantReader = BufferedReader(InputStreamReader(variantInputStream))
                                val variantLines = variantReader.use { it.readLines() }
                                val tsFiles = mutableListOf<String>()
                                for (variantLine in variantLines){
                                    if (!variantLine.startsWith("#") && variantLine.isNotBlank()){
                                        // Segment lines are not joined to the variant's URL, so a
                                        // relative entry such as seg0.ts stays relative in
                                        // tsFileList.
                                        tsFiles.add(variantLine)
                                    }
                                }

                                videoResolutionAndTsFileList.add(
                                    M3U8VideoDetails.VideoResolutionAndTsFile(
                                        width = width,
                                        height = height,
                                        tsFileList = tsFiles
                                    )
                                )
                            }
                        }
                    }
                    if (videoResolutionAndTsFileList.isNotEmpty()){
                        // tsPrefixUrl is the first segment line of the first variant in master
                        // order, taken before sorting. An empty first variant throws here and
                        // reaches the catch.
                        val m3U8VideoDetails = M3U8VideoDetails(
                            title = webViewTitle,
                            tsPrefixUrl = videoResolutionAndTsFileList[0].tsFileList!![0],
                            selectedResolution = 0,
                            videoResolutionAndTsFile = videoResolutionAndTsFileList.sortedBy{
                                // Lower heights sort first and null heights come before all of
                                // them, so selectedResolution 0 is the smallest known size.
                                it.height
                            }
                        )
                        handler(null, m3U8VideoDetails)
                    }
                    else{
                        handler(null, null)
                    }
                } catch (e: Exception) {
                    // A playlist that can't be read or parsed finds no video.
                    handler(null, null)
                }
            }
        })
        thread.start()
    }
}
