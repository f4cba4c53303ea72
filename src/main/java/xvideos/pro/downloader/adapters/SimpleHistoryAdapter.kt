/*
 * Shows a fixed list of history entries in a RecyclerView, one data-bound row each. Taps are
 * reported as the row's adapter position through the supplied OnAdapterItemClick. Holders are
 * built once and recycled; binding only replaces the history object held by the row's binding.
 */
package xvideos.pro.downloader.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import xvideos.pro.downloader.R
import xvideos.pro.downloader.data.History
import xvideos.pro.downloader.databinding.ItemSimpleHistoryBinding
import xvideos.pro.downloader.interfaces.OnAdapterItemClick

class SimpleHistoryAdapter(private val historyList: List<History>,
                           private val context: Context,
                           private val onAdapterItemClick: OnAdapterItemClick)
    : RecyclerView.Adapter<SimpleHistoryAdapter.SimpleHistoryViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleHistoryViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        // The row is inflated without attaching it, because the RecyclerView adds it to the parent
        // itself.
        val itemSimpleHistoryBinding: ItemSimpleHistoryBinding = DataBindingUtil.inflate(layoutInflater, R.layout.item_simple_history, parent, false)
        return SimpleHistoryViewHolder(itemSimpleHistoryBinding, onAdapterItemClick)
    }

    override fun getItemCount(): Int {
        return historyList.size
    }

    override fun onBindViewHolder(holder: SimpleHistoryViewHolder, position: Int) {
        holder.bind(historyList[position])
    }

    inner class SimpleHistoryViewHolder(private val itemSimpleHistoryBinding: ItemSimpleHistoryBinding,
                                        var onAdapterItemClick: OnAdapterItemClick)
        : RecyclerView.ViewHolder(itemSimpleHistoryBinding.root), View.OnClickListener {

        /**
         * One listener per holder, set at creation, stays valid for every item the holder is later
         * reused for.
         */
        init {
            itemSimpleHistoryBinding.root.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // This can be RecyclerView.NO_POSITION (-1) if the row is tapped during its removal,
            // and the value is passed through as is.
            onAdapterItemClick.onClick(adapterPosition)
        }

        fun bind(history: History) {
            // Assigning the variable defers the view update to the next frame, not this call.
            itemSimpleHistoryBinding.history = history
        }
    }

}
