/*
 * Shows the saved bookmarks in a list, or the native ad view instead when there are none, and
 * hands the URL of a tapped bookmark to whatever listener sits in the companion object. Once the
 * view exists, the fragment observes the view model's bookmark list. Each emitted list replaces
 * bookmarkList and gets a new adapter. The click handler looks up the tapped position in
 * bookmarkList, so that field must always hold the same list the adapter shows.
 */
package xvideos.pro.downloader.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import xvideos.pro.downloader.adapters.SimpleBookmarkAdapter
import xvideos.pro.downloader.data.Bookmark
import xvideos.pro.downloader.databinding.FragmentBookmarkBinding
import xvideos.pro.downloader.interfaces.OnAdapterItemClick
import xvideos.pro.downloader.interfaces.OnHistoryBookmarkSelect
import xvideos.pro.downloader.objects.InjectorUtils
import xvideos.pro.downloader.viewmodels.BookmarkViewModel

class BookmarkFragment : Fragment() {
    private lateinit var binding: FragmentBookmarkBinding
    /**
     * Created lazily on first access through the injector factory; the factory needs
     * requireContext(), so the fragment must be attached before the view model is read.
     */
    private val viewModel: BookmarkViewModel by viewModels {
        InjectorUtils.provideBookmarkViewModelFactory(requireContext())
    }

    /**
     * Holds the most recent emitted list, so positions reported by the adapter index the same
     * items the user sees.
     */
    private var bookmarkList: List<Bookmark> = emptyList()

    companion object {
        // Static and shared by every instance; while it is null, bookmark taps do nothing.
        var onHistoryBookmarkSelect: OnHistoryBookmarkSelect? = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentBookmarkBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fillData()
    }

    private fun fillData() {
        // Scoping the observer to viewLifecycleOwner stops updates once the view is destroyed, so
        // binding is never touched without a view.
        viewModel.bookMarkList.observe(viewLifecycleOwner, Observer { list ->
            this.bookmarkList = list
            if (list.isEmpty()) {
                binding.apply {
                    nativeAdBookmark.visibility = View.VISIBLE
                    recyclerBookmark.visibility = View.GONE
                }
            } else {
                binding.apply {
                    nativeAdBookmark.visibility = View.GONE
                    recyclerBookmark.visibility = View.VISIBLE
                }
                // Every emission builds a fresh adapter around the new list rather than updating
                // the old one.
                val adapter = SimpleBookmarkAdapter(list, requireContext(), onAdapterItemClick)
                binding.recyclerBookmark.adapter = adapter
            }
        })
    }

    private val onAdapterItemClick = object : OnAdapterItemClick {
        override fun onClick(position: Int) {
            // A bookmark whose siteUrl is null makes !! throw here.
            onHistoryBookmarkSelect?.onSelect(bookmarkList[position].siteUrl!!)
        }
    }
}
