/*
 * Hand-written bindings for the list item layouts, each drawing one Bookmark, History or Tabs row
 * through the shared showPage helper. ItemSimpleBookmarkBinding and ItemSimpleHistoryBinding
 * redraw as soon as their item is set. ItemAllTabsBinding and ItemBookmarkContentBinding need
 * executePendingBindings called after their fields change.
 */
package xvideos.pro.downloader.databinding

import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import xvideos.pro.downloader.R
import xvideos.pro.downloader.data.Bookmark
import xvideos.pro.downloader.data.History
import xvideos.pro.downloader.data.Tabs

/** Shows a page's icon, title and address in a row that has imgIcon, lblTitle and lblSiteUrl. */
internal fun View.showPage(icon: ByteArray?, title: String?, siteUrl: String?) {
    // A null icon, or bytes that decodeByteArray cannot decode (it returns null), clears the image
    // instead of keeping the old image of a recycled row.
    findViewById<ImageView>(R.id.imgIcon).setImageBitmap(icon?.let { BitmapFactory.decodeByteArray(it, 0, it.size) })
    findViewById<TextView>(R.id.lblTitle).text = title
    findViewById<TextView>(R.id.lblSiteUrl).text = siteUrl
}

class ItemAllTabsBinding(root: View) : ViewDataBinding(root) {
    val imgCloseTab: View = root.findViewById(R.id.imgCloseTab)
    val relTabMain: View = root.findViewById(R.id.relTabMain)
    var tabs: Tabs? = null
    var isSelected: Boolean? = null

    override fun executePendingBindings() {
        root.showPage(tabs?.icon, tabs?.title, tabs?.siteUrl)
        // A bold title and a selected background mark the current tab; null counts as not
        // selected.
        root.findViewById<TextView>(R.id.lblTitle).setTypeface(null, if (isSelected == true) Typeface.BOLD else Typeface.NORMAL)
        relTabMain.isSelected = isSelected == true
    }
}

class ItemBookmarkContentBinding(root: View) : ViewDataBinding(root) {
    /**
     * Only exposed here; its checked state is not set from the bookmark.
     */
    val checkboxSelect: CheckBox = root.findViewById(R.id.checkboxSelect)
    var bookmark: Bookmark? = null

    override fun executePendingBindings() = root.showPage(bookmark?.icon, bookmark?.title, bookmark?.siteUrl)
}

class ItemSimpleBookmarkBinding(root: View) : ViewDataBinding(root) {
    var bookmark: Bookmark? = null
        set(value) {
            field = value
            executePendingBindings()
        }

    override fun executePendingBindings() = root.showPage(bookmark?.icon, bookmark?.title, bookmark?.siteUrl)
}

class ItemSimpleHistoryBinding(root: View) : ViewDataBinding(root) {
    var history: History? = null
        set(value) {
            field = value
            executePendingBindings()
        }

    override fun executePendingBindings() = root.showPage(history?.icon, history?.title, history?.siteUrl)
}
