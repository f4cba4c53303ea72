/*
 * Asks the download service behind DownloadHelper to resolve a CBS News page URL and passes the
 * caller a DownloadVideoData, or null, through a callback. startParse URL-encodes the page address
 * into a dd.php query and enqueues the call, so the handler runs later, after startParse has
 * returned. The response body is read as text, trimmed and parsed as JSON, and its numbered
 * Video_N_Url and Video_N_WH fields become VideoResolution entries.
 */
package xvideos.pro.downloader.downloadinghelper

import java.net.URLEncoder
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import xvideos.pro.downloader.model.DownloadVideoData
import xvideos.pro.downloader.model.VideoResolution

class CbsNewsHelper(private val url: String) : DownloadHelper() {
    private var video: DownloadVideoData? = null

    /**
     * Returns what enqueue returns; the parsed result reaches the caller only through handler.
     */
    fun startParse(handler: (DownloadVideoData?) -> Unit) =
        interFaceBuilder.get(
            "dd.php?videourl=${URLEncoder.encode(url, "UTF-8")}"
        ).enqueue(object : Callback<ResponseBody?> {
            // Network or connection errors report null, the same value as an unusable body, so the
            // caller cannot tell them apart.
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
               handler(null)
            }

            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                val json: String? = response.body()?.string()
                // A null or empty body, like an unreadable one, gives the handler null.
                if (!json.isNullOrEmpty()) {
                    try {
                        // Drops the first and last character of the body before parsing, so a body
                        // such as [{...}] becomes {...}; a one-character body throws here and ends
                        // in null through the catch.
                        val edit = json.substring(1, json.length - 1)

                        val obj = JSONObject(edit)
                        val resolutionsList = mutableListOf<VideoResolution>()
                        // Reads Video_1 up to Video_99 in order and stops at the first index with
                        // no Url key or whose Url is the text null, so entries after a gap are
                        // never read.
                        for (i in 1 until 100) {
                            if (!obj.has("Video_${i}_Url")) {
                                break
                            }
                            val link = obj["Video_${i}_Url"].toString()
                            if (link == "null")
                                break
                            // Only links containing .mp4 in any case are kept; a WH value of
                            // 1280x720 gives width 1280 and height 720, and a value without two
                            // numbers throws and ends in null.
                            if (link.contains(".mp4", true)) {
                                val vidResolution =
                                    obj["Video_${i}_WH"].toString().split("x")
                                val width = vidResolution[0].toInt()
                                val height = vidResolution[1].toInt()
                                resolutionsList.add(VideoResolution(link, width, height, null))
                            }
                        }
                        // A missing title or image key makes JSONObject throw, which also ends in
                        // null.
                        val title = obj["Video_Title"].toString()
                        val thumb = obj["Video_Image"].toString()
                        // Sorting by height puts the lowest first, e.g. heights 720, 360 become
                        // 360, 720; an empty list is still passed on.
                        video = DownloadVideoData(
                            title, resolutionsList.sortedBy { it.height }, 0,
                            thumb, ".mp4"
                        )
                        handler(video)
                    }catch (e:Exception){
                       handler(null)
                    }

                } else {
                    handler(null)
                }


            }
        })
}
