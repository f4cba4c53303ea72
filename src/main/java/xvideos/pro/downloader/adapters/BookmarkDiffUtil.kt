/*
 * Lets ListAdapter match bookmarks by id and redraw a row only when its title or address changed;
 * a change to the icon alone does not count.
 */
package xvideos.pro.downloader.adapters

import androidx.recyclerview.widget.DiffUtil
import xvideos.pro.downloader.data.Bookmark

class BookmarkDiffUtil : DiffUtil.ItemCallback<Bookmark>() {
    override fun areItemsTheSame(oldItem: Bookmark, newItem: Bookmark) = oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: Bookmark, newItem: Bookmark) =
        oldItem.title == newItem.title && oldItem.siteUrl == newItem.siteUrl
}
