/*
 * Shows each resolution of a segmented stream as one row with its height label and a size
 * estimate, and outlines the selected row in a different stroke colour. For each row, getView
 * starts a plain thread that opens a connection to every segment URL of that resolution, sums the
 * reported content lengths and posts the total in megabytes to the main thread. The size label's
 * tag links that late result to the resolution the row shows at that moment, so a recycled row
 * drops results meant for an earlier binding. getItem and getCount both read
 * videoResolutionAndTsFile.
 */
package xvideos.pro.downloader.adapters

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import xvideos.pro.downloader.R
import xvideos.pro.downloader.helpers.toPx
import xvideos.pro.downloader.model.M3U8VideoDetails

class DownloadResolutionAdapterM3U8(
    private val m3u8VideoDetails: M3U8VideoDetails,
    private val context: Context
) : BaseAdapter() {

    private lateinit var rowView: View

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        rowView = convertView
            ?: LayoutInflater.from(context).inflate(R.layout.item_download_quality, parent, false)
        // With no selection, every row gets the default stroke; once selectedResolution is set,
        // only the row at that index gets the yellow stroke and the others get the default.
        if (m3u8VideoDetails.selectedResolution == null) {
            val background: GradientDrawable =
                rowView.background as GradientDrawable
            background.setStroke(
                2.toPx(),
                ContextCompat.getColor(context, R.color.colorDownloadEdittext)
            )
        } else {
            if (m3u8VideoDetails.selectedResolution != position) {
                val background: GradientDrawable =
                    rowView.background as GradientDrawable
                background.setStroke(
                    2.toPx(),
                    ContextCompat.getColor(context, R.color.colorDownloadEdittext)
                )
            } else if (m3u8VideoDetails.selectedResolution == position) {
                val background: GradientDrawable =
                    rowView.background as GradientDrawable
                background.setStroke(
                    2.toPx(),
                    ContextCompat.getColor(context, R.color.colorYellow)
                )
            }
        }

        val lblDownloadQuality = rowView.findViewById<TextView>(R.id.lbl_download_quality)
        val lblDownloadSize = rowView.findViewById<TextView>(R.id.lbl_download_size)
        // Items are read from the same list getCount sizes, so position stays within range when
        // the list views ask for rows.
        val resolution = getItem(position) as M3U8VideoDetails.VideoResolutionAndTsFile
        lblDownloadQuality.text = context.getString(R.string._p, resolution.height)
        var filesLength = 0L
        // The row's label takes the size of the resolution it shows last.
        lblDownloadSize.tag = resolution
        // A new thread is started on every getView call, including repeated calls for the same
        // position, so sizes can be fetched more than once.
        val thread = Thread(object : Runnable {
            override fun run() {
                // Any exception, such as a malformed segment URL or a failed connection, ends the
                // whole sum and leaves the label text as it was.
                try {
                    resolution.tsFileList?.forEach {
                        val url = URL(it)
                        val urlConnection = url.openConnection()
                        filesLength += urlConnection.contentLength.toLong()
                        (urlConnection as? HttpURLConnection)?.disconnect()
                    }
                    // The bytes are divided by 1024 twice, so three segments of 1,048,576 bytes
                    // each sum to 3,145,728 and show as 3.00MB; the decimal separator follows the
                    // default locale.
                    val size = String.format("%.2fMB", filesLength.toDouble() / 1024 / 1024)
                    // The text is set on the main thread because views may only be changed there.
                    GlobalScope.launch(Dispatchers.Main) {
                        if (lblDownloadSize.tag === resolution) lblDownloadSize.text = size
                    }
                } catch (e: Exception) {
                }
            }
        })
        thread.start()
        return rowView
    }

    override fun getItem(position: Int): Any? {
        // The non-null assertion throws if the list is null, while getCount returns 0 in that
        // case, so no rows are requested then.
        return m3u8VideoDetails.videoResolutionAndTsFile!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return m3u8VideoDetails.videoResolutionAndTsFile?.size ?: 0
    }

}
