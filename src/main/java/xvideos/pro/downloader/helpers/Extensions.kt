package xvideos.pro.downloader.helpers

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Environment
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import xvideos.pro.downloader.data.AppDatabase
import xvideos.pro.downloader.data.Downloads
import xvideos.pro.downloader.data.DownloadsRepo
import xvideos.pro.downloader.data.Setting

fun Bitmap.toByteArray(): ByteArray =
    ByteArrayOutputStream().also { compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

fun Int.toPx(): Int = (this * Resources.getSystem().displayMetrics.density).toInt()

/** The folder chosen in Settings, or the app's own download folder until one is chosen. */
fun Context.downloadFolder(setting: Setting?): File =
    setting?.downloadLocation?.let { File(it) }
        ?: File(getExternalFilesDir(null) ?: filesDir, Environment.DIRECTORY_DOWNLOADS)

/** Stores a finished download, so that it shows in the Downloads screen. */
fun Context.recordDownload(downloadLocation: String, downloadFrom: String?, downloadId: String?) {
    val downloadsRepo = DownloadsRepo.getInstance(AppDatabase.getInstance(this).downloadsDao())
    GlobalScope.launch { downloadsRepo.insert(Downloads(null, downloadLocation, downloadFrom, downloadId)) }
}
