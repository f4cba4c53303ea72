/*
 * Resolves a CNET page URL through the same dd.php request as the other helpers and passes a
 * DownloadVideoData or null to a callback. The JSON must carry Video_YESORNO equal to YES before
 * any resolution is read. The numbered Video_N_Url fields ending in .mp4 are then paired with
 * their Video_N_WH sizes and sorted by height.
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

class CnetHelper(private val url: String) : DownloadHelper() {
    private var video: DownloadVideoData? = null

    fun startParse(handler: (DownloadVideoData?) -> Unit) =
        interFaceBuilder.get(
            "dd.php?videourl=${URLEncoder.encode(url, "UTF-8")}"
        ).enqueue(object : Callback<ResponseBody?> {
            // Failures give the handler null and print the error message to standard output.
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
               handler(null)
                println(t.message)
            }

            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                val json: String? = response.body()?.string()
                if (!json.isNullOrEmpty()) {
                    try {
                        // One character is cut off each end before parsing, as in the other
                        // helpers; bodies shorter than two characters throw and end in null.
                        val edit = json.substring(1, json.length - 1)

                        val obj = JSONObject(edit)
                        // A missing Video_YESORNO key throws and yields null, and any value other
                        // than exactly YES, such as yes or NO, stops parsing with null.
                        val videoResponse = obj["Video_YESORNO"].toString()
                        if (videoResponse != "YES") {
                            handler(null)
                            return
                        }
                        val resolutionsList = mutableListOf<VideoResolution>()
                        // A Url whose text is null does not stop this loop; it is skipped because
                        // it does not end in .mp4.
                        for (i in 1 until 100) {
                            if (!obj.has("Video_${i}_Url")) {
                                break
                            }
                            val link = obj["Video_${i}_Url"].toString()
                            // The check is case-sensitive and looks only at the end, so a link
                            // ending in .MP4 or carrying a query after .mp4 is left out.
                            if (link.endsWith(".mp4")) {
                                val vidResolution =
                                    obj["Video_${i}_WH"].toString().split("x")
                                val width = vidResolution[0].toInt()
                                val height = vidResolution[1].toInt()
                                resolutionsList.add(VideoResolution(link, width, height, null))
                            }
                        }
                        val title = obj["Video_Title"].toString()
                        val thumb = obj["Video_Image"].toString()
                        // A YES response with no matching links still produces a video with an
                        // empty list.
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
