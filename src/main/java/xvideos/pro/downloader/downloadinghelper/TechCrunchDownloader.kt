package xvideos.pro.downloader.downloadinghelper

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL

import xvideos.pro.downloader.model.DownloadVideoData
import xvideos.pro.downloader.model.M3U8VideoDetails

class TechCrunchDownloader {
    fun startParse(
        url: String, webViewTitle: String,
        handler: (downloadVideoData: DownloadVideoData?, downloadSlikeData: M3U8VideoDetails?) -> Unit,
    ) {
        val thread = Thread(object : Runnable {
            // The master playlist connection is opened on the calling thread
            val connection = URL(url).openConnection()
            val inputStream = connection.getInputStream()

            private var masterUrl : String? = url
            private var resolutionM3U8 : String?=null
            private var videoResolutionAndTsFileList = mutableListOf<M3U8VideoDetails.VideoResolutionAndTsFile>()
            private var width:Int? = null
            private var height:Int? = null

            override fun run() {
                inputStream.bufferedReader().forEachLine {
                    // Lines of 10 characters or fewer are skipped, such as "#EXTM3U".
                    if (it.length > 10) {
                        if (it.startsWith("#")) {
                            // Every tag line over 10 characters is parsed for RESOLUTION=WxH, so
                            // "RESOLUTION=1280x720" gives 1280 and 720.
                            val resolution = it.substringAfterLast("RESOLUTION=")
                            val list = resolution.split("x")
                            width = list[0].toInt()
                            height = list[1].toInt()
                        } else {
                            // Variant playlists are resolved relative to the master playlist's directory
                            val stringIndex = masterUrl!!.substringBeforeLast("/") +"/"+it
                            resolutionM3U8=stringIndex
                            val groupsToParsInputStream = URL(resolutionM3U8).openConnection().getInputStream()
                            val groupsToParsBufferedReader = BufferedReader(InputStreamReader(groupsToParsInputStream))
                            val groupsToPars = groupsToParsBufferedReader.readLines()
                            val groups = mutableListOf<String>()
                            for (groupToPars in groupsToPars){
                                if (!groupToPars.startsWith("#")){
                                    // Segment lines are stored exactly as written in the variant
                                    // playlist, with no base URL added.
                                    groups.add(groupToPars)
                                }
                            }

                            // The size comes from the latest tag line, or null if there was none
                            // yet.
                            videoResolutionAndTsFileList.add(
                                M3U8VideoDetails.VideoResolutionAndTsFile(
                                    width = width,
                                    height = height,
                                    tsFileList = groups
                                )
                            )
                        }
                    }
                }
                if (videoResolutionAndTsFileList.isNotEmpty()){
                    val dl = M3U8VideoDetails(
                        title = webViewTitle,
                        tsPrefixUrl = videoResolutionAndTsFileList[0].tsFileList!![0],
                        selectedResolution = 0,
                        videoResolutionAndTsFile = videoResolutionAndTsFileList.sortedBy{
                            it.height
                        }
                    )
                    // The handler runs on the background thread, and the first argument is always
                    // null.
                    handler(null, dl)
                }
                else{
                    handler(null, null)
                }
            }
        })
        thread.start()
    }
}
