/*
 * Asks the backend behind the inherited interFaceBuilder for a JSON description of url and builds
 * a DownloadVideoData from it. startParse enqueues the request, and the callback reads numbered
 * Video_N_Url keys. Each MP4 link gets its width and height from the matching Video_N_WH value,
 * and one entry per height is kept in ascending order. Network errors, an empty or malformed body,
 * missing keys or no MP4 link all end in handler(null).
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

class VimeoHelper(private val url: String) : DownloadHelper() {

    private var video: DownloadVideoData? = null

    fun startParse(handler: (video: DownloadVideoData?) -> Unit) {
        // The url is percent-encoded so characters such as & or ? in it stay inside the videourl
        // query value.
        interFaceBuilder.get("dd.php?videourl=${URLEncoder.encode(url, "UTF-8")}").enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                println(t.message)
                handler(null)
            }

            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                // A null body, as Retrofit gives on an error status, goes to the final else
                // branch.
                val source = response.body()?.string()
                if (source != null && source.isNotEmpty()) {
                    try {
                        // Drop the first and last character before parsing the JSON
                        val substring = source.substring(1, source.length - 1)
                        val mainObject = JSONObject(substring)
                        val result = mutableListOf<VideoResolution>()
                        // Scans Video_1_Url up to Video_49_Url and stops at the first missing
                        // index. Non-MP4 links are skipped without ending the scan.
                        for (i in 1 until 50) {
                            if (mainObject.has("Video_${i}_Url")) {
                                var videoUrl = mainObject.get("Video_${i}_Url").toString()
                                if (videoUrl.contains(".mp4", ignoreCase = true)) {
                                    val quality = mainObject.get("Video_${i}_WH").toString()
                                    // A value such as 1280x720 gives width 1280 and height 720. A
                                    // value without an x makes qlt[1] throw, and a non-numeric
                                    // part makes toInt throw, so the whole result becomes null
                                    // rather than that entry being skipped.
                                    val qlt = quality.split("x")
                                    val width = qlt[0]
                                    val height = qlt[1]
                                    result.add(
                                        VideoResolution(
                                            videoUrl,
                                            width.toInt(),
                                            height.toInt(),
                                            null
                                        )
                                    )
                                }
                            } else {
                                break
                            }
                        }
                        // A missing title or image key throws here and turns an otherwise usable
                        // result into null.
                        val title = mainObject.get("Video_Title").toString()
                        val bannerImage = mainObject.get("Video_Image").toString()
                        if (result.isEmpty()) {
                            handler(null)
                        } else {
                            // Entries sharing a height keep only the first seen, and ascending
                            // order puts the smallest height at index 0, which selectedResolution
                            // selects.
                            val resolutions = result
                                .distinctBy { it.height }
                                .sortedBy { it.height }
                            video = DownloadVideoData(
                                title = title,
                                videoResolution = resolutions,
                                selectedResolution = 0,
                                thumb = bannerImage,
                                extension = ".mp4"
                            )
                            handler(video)
                        }
                    } catch (e: Exception) {
                        // Also reached when the body is a single character, since substring(1, 0)
                        // throws.
                        println(e.message)
                        handler(null)
                    }
                } else {
                    handler(null)
                }
            }
        })
    }
}
