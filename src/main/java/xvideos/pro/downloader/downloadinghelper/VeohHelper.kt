/*
 * Asks the backend behind the inherited interFaceBuilder for a JSON description of url and turns
 * the answer into a DownloadVideoData. startParse only enqueues the request. The callback then
 * scans numbered Video_N_Url keys for MP4 links, maps each Format_ID to a height, keeps one entry
 * per height and hands the result to the handler. A network error, an empty or unparseable body, a
 * missing key or no MP4 link all end in handler(null).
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

class VeohHelper(private val url: String) : DownloadHelper() {

    private var video: DownloadVideoData? = null

    fun startParse(handler: (video: DownloadVideoData?) -> Unit) {
        // The url is percent-encoded as a query value so that characters such as & or ? inside it
        // don't break the backend's query string.
        interFaceBuilder.get("dd.php?videourl=${URLEncoder.encode(url, "UTF-8")}").enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                println(t.message)
                handler(null)
            }

            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                // Retrofit leaves body() null on an error status, which falls to the final else
                // branch.
                val source = response.body()?.string()
                if (source != null && source.isNotEmpty()) {
                    try {
                        // Drop the first and last character before parsing the JSON
                        val substring = source.substring(1, source.length - 1)
                        val mainObject = JSONObject(substring)
                        val result = mutableListOf<VideoResolution>()
                        // Probes Video_1_Url up to Video_49_Url, and the first missing index stops
                        // the scan, so entries after a gap are never read.
                        for (i in 1 until 50) {
                            if (mainObject.has("Video_${i}_Url")) {
                                var videoUrl = mainObject.get("Video_${i}_Url").toString()
                                if (videoUrl.contains(".mp4", ignoreCase = true)) {
                                    var quality = mainObject.get("Video_${i}_Format_ID").toString()
                                    // Case-insensitive match: labels Regular, hq and SD yield
                                    // heights 720, 360 and 480.
                                    val height = if (quality.equals("Regular", ignoreCase = true)) {
                                        720
                                    } else if (quality.equals("HQ", ignoreCase = true)) {
                                        360
                                    } else {
                                        480
                                    }
                                    result.add(VideoResolution(videoUrl, null, height, null))
                                }
                            } else {
                                break
                            }
                        }
                        // JSONObject.get throws for a missing key, so without a title or image the
                        // catch reports null even when MP4 links were found.
                        val title = mainObject.get("Video_Title").toString()
                        val bannerImage = mainObject.get("Video_Image").toString()
                        if (result.isEmpty()) {
                            handler(null)
                        } else {
                            // Heights 720, 480, 720 become 720, 480 after distinctBy keeps the
                            // first of each, then 480, 720 after sorting, so selectedResolution 0
                            // points at the lowest height.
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
                        // Also reached for a one-character body, where substring(1, 0) throws.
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
