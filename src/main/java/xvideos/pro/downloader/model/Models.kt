/*
 * Plain data holders for the downloader: a direct video's qualities with the chosen index, an HLS
 * video's per-resolution segment lists with where and when it is saved, and entries for saved
 * videos and photos.
 */
package xvideos.pro.downloader.model

data class VideoResolution(
    val videoLink: String,
    val width: Int? = null,
    val height: Int? = null,
    val type: String? = null
)

data class DownloadVideoData(
    val title: String?,
    val videoResolution: List<VideoResolution>?,
    var selectedResolution: Int?,
    val thumb: String?,
    val extension: String?
)

/**
 * The last four fields are vars, so they can be filled in on an existing object after the playlist
 * is read.
 */
data class M3U8VideoDetails(
    val title: String?,
    val tsPrefixUrl: String?,
    var selectedResolution: Int?,
    val videoResolutionAndTsFile: List<VideoResolutionAndTsFile>?,
    var createTime: Long? = null,
    var downloadFrom: String? = null,
    var downloadLocation: String? = null
) {
    data class VideoResolutionAndTsFile(val width: Int?, val height: Int?, val tsFileList: List<String>?)
}

data class Video(
    val videoName: String,
    val videoPath: String?,
    val videoSize: String,
    val downloadFrom: String?,
    val videoDownloadedId: String?
)

data class Photo(
    val imageName: String,
    val imagePath: String?,
    val imageSize: String,
    val downloadFrom: String?,
    val imageDownloadedId: String?
)
