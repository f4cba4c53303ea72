package xvideos.pro.downloader.downloadinghelper

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL

import xvideos.pro.downloader.model.DownloadVideoData
import xvideos.pro.downloader.model.M3U8VideoDetails

class SlikeDownloader {

    fun startParse(
        url: String, webViewTitle: String,
        handler: (downloadVideoData: DownloadVideoData?, downloadSlikeData: M3U8VideoDetails?) -> Unit,
    ) {
        // The Runnable's fields are initialized when this object is built, so a failure opening
        // the master playlist is thrown to the caller of startParse, not inside the thread.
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
                    // Lines of 10 characters or fewer are skipped, such as "#EXTM3U" (7
                    // characters) or blank lines.
                    if (it.length > 10) {
                        if (it.startsWith("#")) {
                            // Any tag line longer than 10 characters is read as carrying
                            // RESOLUTION=WxH. For example, "...,RESOLUTION=640x360" gives width
                            // 640 and height 360.
                            val resolution = it.substringAfterLast("RESOLUTION=")
                            val list = resolution.split("x")
                            width = list[0].toInt()
                            height = list[1].toInt()
                        } else {
                            // Variant playlists are resolved against the part of the master URL up to "hls/"
                            val stringIndex = masterUrl!!.indexOf("hls/") +4
                            resolutionM3U8=masterUrl!!.substring(0,stringIndex)+it
                            val groupsToParsInputStream = URL(resolutionM3U8).openConnection().getInputStream()
                            val groupsToParsBufferedReader = BufferedReader(InputStreamReader(groupsToParsInputStream))
                               val groupsToPars = groupsToParsBufferedReader.readLines()
                               val groups = mutableListOf<String>()
                               for (groupToPars in groupsToPars){
                                   if (!groupToPars.startsWith("#")){
                                       // Each segment is resolved against the variant playlist's
                                       // own directory.
                                       groups.add("${resolutionM3U8?.substringBeforeLast("/")}/"+groupToPars)
                                   }
                               }

                               // The size comes from the most recent tag line. It is null if no
                               // tag line came before this URI.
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
                    // The handler runs on the background thread. The first argument is always null
                    // here.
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
