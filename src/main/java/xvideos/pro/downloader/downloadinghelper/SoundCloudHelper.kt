/*
 * Asks a backend endpoint, through the inherited interFaceBuilder, for the download details of one
 * page URL. It turns the JSON reply into a single-entry DownloadVideoData with an .mp3 extension.
 * The call is enqueued, so startParse returns at once, and the handler gets the result or null
 * from the Retrofit callback.
 */
package xvideos.pro.downloader.downloadinghelper

import java.net.URLEncoder
import org.json.JSONObject

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import xvideos.pro.downloader.model.DownloadVideoData
import xvideos.pro.downloader.model.VideoResolution

class SoundCloudHelper(private val url: String) : DownloadHelper() {
    fun startParse(handler: (downloadVideoData: DownloadVideoData?) -> Unit) {
        // The page URL is form-encoded with UTF-8 so that its own ? and & characters stay inside
        // the videourl parameter.
        interFaceBuilder.get("dd.php?videourl=${URLEncoder.encode(url, "UTF-8")}" ).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody> ) {
                // body() is null for an unsuccessful response, so an error status ends in
                // handler(null), the same as an empty body.
                val str = response.body()?.string()
                    if (str?.isNotEmpty() == true){
                        try {
                            // The JSON object is wrapped in one extra character on each side
                            val jObject = JSONObject(str.substring(1,str.length-1))
                            val downLoadUrl = jObject["Video_DownloadURL"].toString()
                            // A JSON null value turns into the text null through toString, so this
                            // check catches a reply whose download URL is null.
                            if(downLoadUrl!="null"){
                                handler(
                                    DownloadVideoData(
                                        title = jObject["Video_Title"].toString(),
                                        videoResolution = listOf(VideoResolution(
                                            videoLink = downLoadUrl,
                                            width = null,
                                            height = null,
                                            type = null,
                                        )),
                                        selectedResolution = 0,
                                        thumb = jObject["Video_Image"].toString(),
                                        extension = ".mp3"
                                    )
                                )
                            }
                            else{
                                handler(null)
                            }
                        } catch (e: Exception) {
                            // A body that is not the expected JSON, or lacks a key, finds nothing.
                            handler(null)
                        }
                    }else{
                        handler(null)
                    }
            }

            // Network and conversion failures also report null.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                handler( null)
            }
        })
    }
}
