package xvideos.pro.downloader.adapters

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import xvideos.pro.downloader.dialogs.ConfirmCancelDownloadDialog
import xvideos.pro.downloader.dialogs.ConfirmDeleteDialog
import xvideos.pro.downloader.downloadinghelper.M3U8DownloadHelper

/**
 * Asks for confirmation before cancelling; holder.adapter.context must be an AppCompatActivity, or
 * the cast before show throws.
 */
internal class CancelDownloadClickListener(private val holder: M3U8DownloadingAdapter.M3U8DownloadingViewHolder) : View.OnClickListener {

    override fun onClick(v: View?) {
        
        val confirmDeleteDialog = ConfirmCancelDownloadDialog().apply {
            onButtonClick = object : ConfirmDeleteDialog.OnButtonClick {
                override fun onCancelClick() {

                }

                override fun onDeleteClick() {
                    holder.adapter.apply {
                        val m3U8DownloadHelper = M3U8DownloadHelper.getInstance(context)

                        // Matched by createTime against the current download, so the entry removed
                        // is the one downloading now, not necessarily the tapped row.
                        val item = m3U8DownloadHelper.m3u8VideoDetailsList.find {
                            it.createTime == m3U8DownloadHelper.m3u8VideoDetails.createTime
                        }
                        if (item != null) {
                            m3U8DownloadHelper.m3u8VideoDetailsList.remove(item)
                        }

                        // With no match, item?.createTime is null, so the current download keeps
                        // running unless its own createTime is null.
                        if (item?.createTime == m3U8DownloadHelper.m3u8VideoDetails.createTime) {
                            m3U8DownloadHelper.cancelCurrentDownloadAndStartAnother()
                        }
                    }
                }
            }
        }
        confirmDeleteDialog.show((holder.adapter.context as AppCompatActivity).supportFragmentManager, confirmDeleteDialog.javaClass.simpleName)
    }
}
