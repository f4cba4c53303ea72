/*
 * Lists the queue held by the helper from M3U8DownloadHelper.getInstance. Row count and contents
 * are read straight from m3u8VideoDetailsList on each bind, so the rows change only when a notify
 * method is called. A row counts as running when its entry is the same object as m3u8VideoDetails.
 * Only that row shows the helper's progress; the others show 0 and the queued text.
 */
package xvideos.pro.downloader.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import xvideos.pro.downloader.R
import xvideos.pro.downloader.downloadinghelper.M3U8DownloadHelper

/**
 * The HLS downloads in progress: the current one shows its progress, the others wait; each row can cancel.
 */
class M3U8DownloadingAdapter(val context: Context) :
    RecyclerView.Adapter<M3U8DownloadingAdapter.M3U8DownloadingViewHolder>() {
    private val m3U8DownloadHelper = M3U8DownloadHelper.getInstance(context)

    override fun getItemCount() = m3U8DownloadHelper.m3u8VideoDetailsList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = M3U8DownloadingViewHolder(
        LayoutInflater.from(context).inflate(R.layout.item_m3u8_downloading, parent, false)
    )

    override fun onBindViewHolder(holder: M3U8DownloadingViewHolder, position: Int) {
        val details = m3U8DownloadHelper.m3u8VideoDetailsList[position]
        // This is an identity check, not equals, so two entries with the same fields are never
        // both shown as running.
        val isCurrent = details === m3U8DownloadHelper.m3u8VideoDetails
        holder.itemView.findViewById<TextView>(R.id.lblVideoTitle).text = details.title
        holder.itemView.findViewById<ProgressBar>(R.id.progressDownload).progress =
            if (isCurrent) m3U8DownloadHelper.progress else 0
        holder.itemView.findViewById<TextView>(R.id.lblProgress).text =
            if (isCurrent) "${m3U8DownloadHelper.progress}%" else context.getString(R.string.queued)
    }

    inner class M3U8DownloadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Exposes the outer adapter to CancelDownloadClickListener, which receives only this
         * holder.
         */
        val adapter = this@M3U8DownloadingAdapter

        init {
            itemView.findViewById<View>(R.id.btnCancel).setOnClickListener(CancelDownloadClickListener(this))
        }
    }
}
