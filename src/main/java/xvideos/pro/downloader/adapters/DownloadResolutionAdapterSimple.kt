/*
 * Shows each resolution of a downloadable video as one row and outlines the selected row in
 * yellow. For each row, getView starts a thread that connects to that resolution's single link and
 * reads the content length. It then posts the size in megabytes through runOnUiThread, so the
 * context must be an AppCompatActivity. The label tag keeps recycled rows from showing a size
 * fetched for a different resolution.
 */
package xvideos.pro.downloader.adapters

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import xvideos.pro.downloader.R
import xvideos.pro.downloader.helpers.toPx
import xvideos.pro.downloader.model.DownloadVideoData
import xvideos.pro.downloader.model.VideoResolution

class DownloadResolutionAdapterSimple(private val vimeoVideo: DownloadVideoData, val context: Context) : BaseAdapter() {

    private lateinit var rowView: View

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        rowView = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_download_quality, parent, false)
        // Only the row whose index equals selectedResolution gets the yellow stroke, and every
        // other row gets the default colour.
        if (vimeoVideo.selectedResolution == position) {
            val background: GradientDrawable = rowView.background as GradientDrawable
            background.setStroke(2.toPx(), ContextCompat.getColor(context, R.color.colorYellow))
        } else {
            val background: GradientDrawable = rowView.background as GradientDrawable
            background.setStroke(2.toPx(), ContextCompat.getColor(context, R.color.colorDownloadEdittext))
        }

        val lblDownloadQuality = rowView.findViewById<TextView>(R.id.lbl_download_quality)
        val lblDownloadSize = rowView.findViewById<TextView>(R.id.lbl_download_size)
        val resolution = getItem(position) as VideoResolution
        // A resolution without a height shows the video's extension instead of a height label.
        if (resolution.height == null) {
            lblDownloadQuality.text = vimeoVideo.extension
        } else {
            lblDownloadQuality.text = context.getString(R.string._p, resolution.height)
        }
        // The row's label takes the size of the resolution it shows last.
        lblDownloadSize.tag = resolution
        val thread = Thread(object : Runnable {
            override fun run() {
                try {
                    // A malformed videoLink throws here and is caught below.
                    val urlConnection = URL(resolution.videoLink).openConnection()
                    urlConnection.connect()
                    // contentLength is read after connect so the response headers are available.
                    val length = urlConnection.contentLength.toDouble()
                    (urlConnection as? HttpURLConnection)?.disconnect()
                    // A negative length means the server reported no size, and the label is left
                    // unchanged.
                    if (length < 0) return
                    // For example, 5,242,880 bytes show as 5.00MB; the cast on the next line
                    // throws for a non-activity context, and that exception is caught below.
                    val size = String.format("%.2fMB", (length / 1024 / 1024))
                    (context as AppCompatActivity).runOnUiThread {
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
        return vimeoVideo.videoResolution!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        // Unlike the segmented adapter, a null resolution list throws here instead of giving zero
        // rows.
        return vimeoVideo.videoResolution!!.size
    }

}
