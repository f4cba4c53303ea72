/*
 * Fetches a page with Jsoup on a new thread, blocks the caller until that thread ends, and returns
 * the parsed video data or null. It takes the first script tag that mentions jwConfig and flattens
 * the config text into key/value pairs. It then builds each download link by replacing the text
 * after the last underscore of file2 with the key of an entry whose value is a quality label. Only
 * "highest" (720) and "medium" (360) give entries.
 */
package xvideos.pro.downloader.downloadinghelper

import java.util.Locale
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import xvideos.pro.downloader.model.DownloadVideoData
import xvideos.pro.downloader.model.VideoResolution

class AajTakHelper(private val url: String) {

    /**
     * Written by the worker thread and read after join, which makes the write visible to the
     * caller.
     */
    private var video: DownloadVideoData? = null

    fun startParse(): DownloadVideoData? {
        val newThread = Thread {
            try {
                val document = Jsoup.connect(url).get()
                var scriptElement: Element? = document.getElementsByTag("script")
                    .firstOrNull { it.toString().contains("jwConfig") }
                if (scriptElement != null) {

                    // Keeps the text after the last "jwConfig = " and up to the last semicolon.
                    val strScript =
                        scriptElement.toString().substringAfterLast("jwConfig = ").substringBeforeLast(";")
                    // Example: {file2: "a/v_x.mp4", title: 'T'} becomes ["  file2: a/v_x.mp4", "
                    // title: T  "]. The pairs are split on the first colon only, so values such as
                    // links that contain colons stay whole.
                    var strAttrs = strScript.replace(
                        "\\{|\\}|\\[|\\]".toRegex(),
                        " "
                    ).replace("\"", "").replace("hlslabels:", "").replace("'", "").split(",")
                        .toMutableList()

                    // If a key appears more than once, its later value overwrites the earlier one.
                    val mapAttrs = mutableMapOf<String, String>()
                    strAttrs.forEach { attrs ->
                        mapAttrs[attrs.substringBefore(":").trim()] = attrs.substringAfter(":").trim()
                    }

                    // "lowest", "low" and "high" pass this filter but have no branch below, so
                    // they add nothing.
                    val arrData = arrayOf("lowest", "low", "medium", "high", "highest")
                    var resList: ArrayList<VideoResolution> = arrayListOf()
                    // Throws if the config has no file2 entry, and null is returned.
                    var dl2 = mapAttrs["file2"]!!
                    var title = mapAttrs["title"]
                    var img = mapAttrs["image"]

                    mapAttrs.forEach { attrs ->
                        if (arrData.contains(attrs.value.toLowerCase(Locale.getDefault()))) {
                            when(attrs.value.toLowerCase(Locale.getDefault())) {
                                "highest" -> {
                                    // Example: dl2 "a/v_x.mp4" and key "hd" give "a/v_hd.mp4" at
                                    // height 720. If dl2 has no underscore, replaceAfterLast
                                    // returns it unchanged.
                                    resList.add(VideoResolution(dl2.replaceAfterLast("_", "${attrs.key}.mp4"),height = 720))
                                }
                                "medium" -> {
                                    resList.add(VideoResolution(dl2.replaceAfterLast("_", "${attrs.key}.mp4"),height = 360))
                                }
                            }

                        }
                    }
                    if (resList.isNotEmpty()) {
                    // Keeps the first entry for each height, so at most two remain. Sorting puts
                    // 360 first, and selectedResolution 0 picks it.
                    var sortedResList = resList.distinctBy { it.height }
                    sortedResList = sortedResList.sortedBy { it.height }

                    video = DownloadVideoData(
                        title = title,
                        videoResolution = sortedResList,
                        selectedResolution = 0,
                        thumb = img,
                        extension = ".mp4"
                    )
                    }
                }
            } catch (e: Exception) {
                // A page that can't be fetched or read gives null.
            }
        }
        newThread.start()
        // Blocks the calling thread until parsing ends, so the return reads the worker's result.
        newThread.join()
        return video
    }
}
