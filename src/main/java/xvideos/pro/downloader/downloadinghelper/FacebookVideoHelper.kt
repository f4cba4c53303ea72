/*
 * Resolves a Facebook video URL through the dd.php service and returns a DownloadVideoData or null
 * through a callback. Unlike the other dd.php helpers, it keeps any numbered link whose size has
 * the form WxH, whatever the link ends in, and treats an empty result as failure.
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

class FacebookVideoHelper(private val url: String) : DownloadHelper() {
    private var video: DownloadVideoData? = null

    fun startParse(handler: (DownloadVideoData?) -> Unit) =
        interFaceBuilder.get(
            "dd.php?videourl=${URLEncoder.encode(url, "UTF-8")}"
        ).enqueue(object : Callback<ResponseBody?> {
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                handler(null)
            }

            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                val json: String? = response.body()?.string()
                if (!json.isNullOrEmpty()) {
                    try {
                        // Cuts one character off each end of the body before parsing, so a wrapper
                        // such as [{...}] becomes {...}.
                        val edit = json.substring(1, json.length - 1)
                        val obj = JSONObject(edit)
                        val resolutionsList = mutableListOf<VideoResolution>()
                        // Indexes run from 1 to 99 and stop at the first missing Video_N_Url or
                        // one whose text is null.
                        for (i in 1 until 100) {
                            if (!obj.has("Video_${i}_Url")) {
                                break
                            }
                            val link = obj["Video_${i}_Url"].toString()
                            if(link == "null")
                                break
                            // A missing WH key throws and ends in null; a value without an x, such
                            // as 0, skips that link while the loop goes on.
                            val wh = obj["Video_${i}_WH"].toString()
                            if(wh.contains("x")){
                                val vidResolution = wh.split("x")
                                // For 640x360 the width is 640 and the height 360; a part that is
                                // not a number throws and ends in null.
                                val width = vidResolution[0].toInt()
                                val height = vidResolution[1].toInt()
                                resolutionsList.add(VideoResolution(link, width, height, null))
                            }
                        }
                        val title = obj["Video_Title"].toString()
                        val thumb = obj["Video_Image"].toString()

                        // Checked after title and thumbnail are read, so missing keys there end in
                        // null through the catch before an empty list is ever tested.
                        if (resolutionsList.isEmpty()) {
                            handler(null)
                            return
                        }
                        // The .mp4 argument is passed whatever the links end in, and sorting puts
                        // the lowest height first.
                        video = DownloadVideoData(
                            title, resolutionsList.sortedBy { it.height }, 0,
                            thumb, ".mp4"
                        )
                        handler(video)
                    } catch (e: Exception) {
                        handler(null)
                    }
                } else {
                    handler(null)
                }


            }
        })
}
