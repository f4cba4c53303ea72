/*
 * Handles a tap on a downloading row's cancel control by showing a confirmation dialog. On
 * confirmation it removes that row's entry from the download helper's list, matched by createTime,
 * and redraws the adapter. If the removed entry is the one the helper is currently downloading,
 * the helper is told to cancel it and start another.
 */
package xvideos.pro.downloader.adapters

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import xvideos.pro.downloader.dialogs.ConfirmCancelDownloadDialog
import xvideos.pro.downloader.dialogs.ConfirmDeleteDialog
import xvideos.pro.downloader.downloadinghelper.M3U8DownloadHelper

/**
 * Keeps the view holder rather than a fixed position, so the adapter, its context and the row
 * position are all read when the tap happens.
 */
internal class CancelDownloadClickListener(private val holder: M3U8DownloadingAdapter.M3U8DownloadingViewHolder) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The tapped row's entry, taken before the list can change under the dialog.
        val tapped = M3U8DownloadHelper.getInstance(holder.adapter.context).m3u8VideoDetailsList.getOrNull(holder.adapterPosition)
        // The dialog's cancel button does nothing; only its delete button removes the entry.
        val confirmDeleteDialog = ConfirmCancelDownloadDialog().apply {
            onButtonClick = object : ConfirmDeleteDialog.OnButtonClick {
                override fun onCancelClick() {

                }

                override fun onDeleteClick() {
                    holder.adapter.apply {
                        val m3U8DownloadHelper = M3U8DownloadHelper.getInstance(context)

                        // Matched by createTime against the tapped row's entry; the download runs on
                        // unless that entry is the current one.
                        val item = m3U8DownloadHelper.m3u8VideoDetailsList.find {
                            it.createTime == tapped?.createTime
                        }
                        if (item != null) {
                            m3U8DownloadHelper.m3u8VideoDetailsList.remove(item)
                            // The whole list is redrawn because the removal shifts the position of
                            // every later row.
                            notifyDataSetChanged()
                        }

                        // This runs after the removal, so the entry is already gone from the list
                        // when the helper cancels and moves on.
                        if (item?.createTime == m3U8DownloadHelper.m3u8VideoDetails.createTime) {
                            m3U8DownloadHelper.cancelCurrentDownloadAndStartAnother()
                        }
                    }
                }
            }
        }
        // The adapter's context must be an AppCompatActivity, or the cast throws. The dialog's
        // simple class name is used as the fragment tag.
        confirmDeleteDialog.show((holder.adapter.context as AppCompatActivity).supportFragmentManager, confirmDeleteDialog.javaClass.simpleName)
    }
}
