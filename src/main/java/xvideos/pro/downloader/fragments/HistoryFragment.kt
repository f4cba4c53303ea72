/*
 * Shows saved history in a list and passes a tapped entry's site URL to a listener set from
 * outside. The view model exposes the history as observable data. Once the view exists, the
 * fragment observes it and keeps the latest list for click lookups. It shows either the list or an
 * ad view, depending on whether the list is empty. The listener sits in the companion object, so
 * every instance shares it, and taps do nothing until it is assigned.
 */
package xvideos.pro.downloader.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import xvideos.pro.downloader.adapters.SimpleHistoryAdapter
import xvideos.pro.downloader.data.History
import xvideos.pro.downloader.databinding.FragmentHistoryBinding
import xvideos.pro.downloader.interfaces.OnAdapterItemClick
import xvideos.pro.downloader.interfaces.OnHistoryBookmarkSelect
import xvideos.pro.downloader.objects.InjectorUtils
import xvideos.pro.downloader.viewmodels.HistoryViewModel

class HistoryFragment : Fragment() {
    private lateinit var binding: FragmentHistoryBinding
    /**
     * Built lazily on first access in onViewCreated, when requireContext() already has a context.
     */
    private val viewModel: HistoryViewModel by viewModels {
        InjectorUtils.provideHistoryViewModelFactory(requireContext())
    }
    /**
     * Holds the list last handed to the adapter, so click positions index the same entries that
     * were shown.
     */
    private var historyList: List<History> = listOf()

    companion object {
        var onHistoryBookmarkSelect: OnHistoryBookmarkSelect? = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentHistoryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fillData()
    }

    private val onAdapterItemClick = object : OnAdapterItemClick {
        override fun onClick(position: Int) {
            if (onHistoryBookmarkSelect != null) {
                onHistoryBookmarkSelect!!.onSelect(historyList[position].siteUrl!!)
            }
        }
    }


    private fun fillData() {
        // Tied to the view lifecycle, so updates stop when the view is destroyed; each non-empty
        // emission builds a fresh adapter.
        viewModel.historyList.observe(viewLifecycleOwner, Observer { historyList ->
            this.historyList = historyList
            if (historyList.isEmpty()) {
                binding.recyclerHistory.visibility = View.GONE
                binding.nativeAdHistory.visibility = View.VISIBLE
            } else {
                binding.recyclerHistory.visibility = View.VISIBLE
                binding.nativeAdHistory.visibility = View.GONE
                binding.recyclerHistory.adapter =
                    SimpleHistoryAdapter(historyList, requireContext(), onAdapterItemClick)
            }
        })
    }
}
