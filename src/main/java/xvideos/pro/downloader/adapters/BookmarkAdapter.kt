/*
 * Renders Bookmark rows through data binding, with ListAdapter and BookmarkDiffUtil working out
 * list changes. Tapping a row passes its siteUrl to HomeFragment.setExternalLink and then reports
 * the position to onAdapterItemClick. Tapping the checkbox adds or removes that url in siteUrlList
 * and then notifies onItemCheckedListener. Each bind reads the shared isShowCheckBox, isAllChecked
 * and siteUrlList, so callers change these and then rebind. Both lateinit listeners must be set
 * before the first tap.
 */
package xvideos.pro.downloader.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import xvideos.pro.downloader.R
import xvideos.pro.downloader.data.Bookmark
import xvideos.pro.downloader.databinding.ItemBookmarkContentBinding
import xvideos.pro.downloader.fragments.HomeFragment
import xvideos.pro.downloader.interfaces.OnAdapterItemClick
import xvideos.pro.downloader.interfaces.OnItemCheckedListener

class BookmarkAdapter(private val context: Context) :
    ListAdapter<Bookmark, BookmarkAdapter.BookmarkViewHolder>(
        BookmarkDiffUtil()
    ) {
    var isShowCheckBox = false
    lateinit var onAdapterItemClick: OnAdapterItemClick
    lateinit var onItemCheckedListener: OnItemCheckedListener
    /**
     * Holds the urls of ticked rows. It is a list, not a set, so a url shared by two bookmarks can
     * appear twice, and remove drops only one entry.
     */
    var siteUrlList: MutableList<String?> = mutableListOf()
    /**
     * When true, bind ticks every visible row whatever siteUrlList holds, but their urls are not
     * added to the list.
     */
    var isAllChecked = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookmarkViewHolder {
        val itemBookmarkContentBinding: ItemBookmarkContentBinding =
            DataBindingUtil.inflate(
                LayoutInflater.from(context),
                R.layout.item_bookmark_content,
                parent,
                false
            )
        return BookmarkViewHolder(itemBookmarkContentBinding)
    }

    override fun onBindViewHolder(holder: BookmarkViewHolder, position: Int) {
        val bookmark = getItem(position)
        holder.bind(bookmark)
    }

    inner class BookmarkViewHolder(private val itemBookmarkContentBinding: ItemBookmarkContentBinding) :
        RecyclerView.ViewHolder(itemBookmarkContentBinding.root) {
        init {
            itemBookmarkContentBinding.root.setOnClickListener {
                HomeFragment.setExternalLink(itemBookmarkContentBinding.bookmark?.siteUrl)
                // adapterPosition is the row's current place in the list at tap time, which may
                // differ from the position it was bound at.
                onAdapterItemClick.onClick(adapterPosition)
            }
            itemBookmarkContentBinding.checkboxSelect.setOnClickListener {
                // The click listener runs after the checkbox has toggled itself, so isChecked
                // already holds the new state.
                if (itemBookmarkContentBinding.checkboxSelect.isChecked)
                    siteUrlList.add(itemBookmarkContentBinding.bookmark?.siteUrl)
                else
                    siteUrlList.remove(itemBookmarkContentBinding.bookmark?.siteUrl)
                onItemCheckedListener.onCheckBoxClick()
            }
        }


        fun bind(bookmark: Bookmark) {
            if (isShowCheckBox) {
                itemBookmarkContentBinding.checkboxSelect.visibility = View.VISIBLE
                // A rebind shows the row ticked while its url is in siteUrlList.
                itemBookmarkContentBinding.checkboxSelect.isChecked = isAllChecked || siteUrlList.contains(bookmark.siteUrl)
            } else {
                itemBookmarkContentBinding.checkboxSelect.visibility = View.GONE
            }
            itemBookmarkContentBinding.bookmark = bookmark
            // executePendingBindings applies the new bookmark at once rather than on the next
            // frame, so the row has its final content when RecyclerView measures it.
            itemBookmarkContentBinding.executePendingBindings()
        }
    }

}
