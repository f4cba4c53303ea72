// The layout-to-binding table that the data-binding compiler would generate for DataBindingUtil.
package androidx.databinding

import android.view.View
import xvideos.pro.downloader.R
import xvideos.pro.downloader.databinding.ItemAllTabsBinding
import xvideos.pro.downloader.databinding.ItemBookmarkContentBinding
import xvideos.pro.downloader.databinding.ItemSimpleBookmarkBinding
import xvideos.pro.downloader.databinding.ItemSimpleHistoryBinding

/**
 * Maps a layout resource id to the binding class that wraps an already inflated view of that
 * layout.
 */
object DataBinderMapperImpl {
    /**
     * Only these four item layouts are known; any other id, including the fragment layouts, throws
     * IllegalArgumentException rather than returning null.
     */
    fun getDataBinder(view: View, layoutId: Int): ViewDataBinding = when (layoutId) {
        R.layout.item_all_tabs -> ItemAllTabsBinding(view)
        R.layout.item_bookmark_content -> ItemBookmarkContentBinding(view)
        R.layout.item_simple_bookmark -> ItemSimpleBookmarkBinding(view)
        R.layout.item_simple_history -> ItemSimpleHistoryBinding(view)
        else -> throw IllegalArgumentException("No binding for layout $layoutId")
    }
}
