/*
 * Lists open tabs and highlights the one whose id matches "selected_tab_id" in SharedPrefHelper.
 * That stored id is the shared state: binding reads it, and both tap handlers write it before
 * announcing a selection. Closing a tab goes through the view model; when other tabs remain, a
 * neighbouring tab becomes the selection. Selections go to the companion-held
 * onTabSelectionListener, which every instance shares, and a tap on the row body also goes to this
 * instance's onAdapterItemClick.
 */
package xvideos.pro.downloader.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import xvideos.pro.downloader.R
import xvideos.pro.downloader.data.Tabs
import xvideos.pro.downloader.databinding.ItemAllTabsBinding
import xvideos.pro.downloader.helpers.SharedPrefHelper
import xvideos.pro.downloader.interfaces.OnAdapterItemClick
import xvideos.pro.downloader.interfaces.OnTabSelectionListener
import xvideos.pro.downloader.viewmodels.ShowAllTabsViewModel

class TabsAdapter(private val context: Context,
        internal val tabsList: List<Tabs>,
        internal val viewModel: ShowAllTabsViewModel) : RecyclerView.Adapter<TabsAdapter.ViewHolder>() {

    private val sharedPrefHelper by lazy { SharedPrefHelper() }
    companion object {
        /**
         * Shared by all TabsAdapter instances; while it is null, selections are stored but not
         * announced.
         */
        var onTabSelectionListener: OnTabSelectionListener? = null
    }
    /**
     * This must be assigned before any row body is tapped, or accessing the lateinit property
     * throws.
     */
    lateinit var onAdapterItemClick: OnAdapterItemClick

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemAllTabsBinding: ItemAllTabsBinding = DataBindingUtil.inflate(
            LayoutInflater.from(context), R.layout.item_all_tabs, parent, false)
        return ViewHolder(itemAllTabsBinding)
    }

    override fun getItemCount(): Int {
        return tabsList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        
        // When only one tab is left, it is stored as selected so it always renders highlighted.
        // Its id must be non-null, or !! throws.
        if (tabsList.size == 1) {
            
            sharedPrefHelper.putInt("selected_tab_id", tabsList[0].id!!)
        }
        holder.bind(tabsList[position])
    }

    inner class ViewHolder(internal val itemAllTabsBinding: ItemAllTabsBinding) : RecyclerView.ViewHolder(itemAllTabsBinding.root) {

        fun bind(tabs: Tabs) {
            
            itemAllTabsBinding.tabs = tabs

            val selectedTabId = sharedPrefHelper.getInt("selected_tab_id")
            itemAllTabsBinding.isSelected = selectedTabId == tabs.id
            // The binding is applied now rather than on the next frame, so a recycled row does not
            // briefly show the previous tab's highlight.
            itemAllTabsBinding.executePendingBindings()
        }

        init {
            itemAllTabsBinding.imgCloseTab.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // The only tab has no neighbour to select, so it is removed and the stored id
                    // stays unchanged.
                    if (tabsList.size == 1) {
                        viewModel.removeTab(itemAllTabsBinding.tabs)
                        return
                    }

                    // The neighbour is chosen before removal, while positions still match the
                    // list. With 3 tabs, closing index 2 selects index 1, and closing index 0 also
                    // selects index 1.
                    val newSelectedTab = if (adapterPosition == tabsList.size - 1) {
                        tabsList[adapterPosition - 1]
                    } else {
                        tabsList[adapterPosition + 1]
                    }

                    viewModel.removeTab(itemAllTabsBinding.tabs)

                    // The tab is removed first; then the new id is stored and announced.
                    sharedPrefHelper.putInt("selected_tab_id", newSelectedTab.id!!)
                    onTabSelectionListener?.onTabSelect(newSelectedTab)
                }
            })

            itemAllTabsBinding.relTabMain.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {

                    // The id is stored first, then the item click and the tab selection are
                    // reported in that order.
                    sharedPrefHelper.putInt("selected_tab_id", itemAllTabsBinding.tabs?.id!!)
                    onAdapterItemClick.onClick(adapterPosition)

                    onTabSelectionListener?.onTabSelect(itemAllTabsBinding.tabs)
                }
            })
        }
    }
}
