/*
 * Shows a fixed list of bookmarks in a RecyclerView, one data-bound row per entry. Each tap is
 * reported as that row's adapter position through the supplied OnAdapterItemClick. Rows are
 * inflated once with DataBindingUtil and reused; each bind only swaps the bookmark held by the
 * binding.
 */
package xvideos.pro.downloader.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import xvideos.pro.downloader.R
import xvideos.pro.downloader.data.Bookmark
import xvideos.pro.downloader.databinding.ItemSimpleBookmarkBinding
import xvideos.pro.downloader.interfaces.OnAdapterItemClick

class SimpleBookmarkAdapter(private val bookmarkList: List<Bookmark>,
                            private val context: Context,
                            private val onAdapterItemClick: OnAdapterItemClick)
    : RecyclerView.Adapter<SimpleBookmarkAdapter.SimpleBookmarkViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleBookmarkViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        // attachToParent is false because the RecyclerView adds the row to the parent itself.
        val itemSimpleBookmarkBinding: ItemSimpleBookmarkBinding = DataBindingUtil.inflate(layoutInflater,
                R.layout.item_simple_bookmark,
                parent, false)
        return SimpleBookmarkViewHolder(itemSimpleBookmarkBinding, onAdapterItemClick)
    }

    override fun getItemCount(): Int {
        return bookmarkList.size
    }

    override fun onBindViewHolder(holder: SimpleBookmarkViewHolder, position: Int) {
        holder.bind(bookmarkList[position])
    }

    inner class SimpleBookmarkViewHolder(private val itemSimpleBookmarkBinding: ItemSimpleBookmarkBinding,
                                         var onAdapterItemClick: OnAdapterItemClick) : RecyclerView.ViewHolder(itemSimpleBookmarkBinding.root),
            View.OnClickListener {

        /**
         * The listener is set once, when the holder is created, so it survives recycling without
         * being set again.
         */
        init {
            itemSimpleBookmarkBinding.root.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // adapterPosition is read at tap time, so it follows later moves. It is
            // RecyclerView.NO_POSITION (-1) while the row is being removed, and that value is
            // passed on unchanged.
            onAdapterItemClick.onClick(adapterPosition)
        }

        fun bind(bookmark: Bookmark) {
            // Setting the variable only schedules a rebind, so the views update on the next frame.
            itemSimpleBookmarkBinding.bookmark = bookmark
        }
    }
}
