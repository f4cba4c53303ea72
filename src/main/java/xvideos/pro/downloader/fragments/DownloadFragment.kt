/*
 * Hosts a tabbed pager of downloaded videos, photos and other files, under a header holding one
 * delete button and one select-all checkbox. Clicks on that header go to a static listener chosen
 * by the pager's current page: 0 for videos, 1 for photos, 2 for others. When the view is created,
 * the steps run in a set order: hide the checkbox and set the title, attach the header click
 * listeners and the adapters' callback, then build the tabs. Building the tabs stores this
 * fragment in each page fragment's companion field and opens the page given by initialPage. The
 * adapters' callback shows an ad and then navigates home.
 */
package xvideos.pro.downloader.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import xvideos.pro.downloader.MainActivity
import xvideos.pro.downloader.R
import xvideos.pro.downloader.adapters.DownloadedOthersAdapter
import xvideos.pro.downloader.adapters.DownloadedPagerAdapter
import xvideos.pro.downloader.adapters.DownloadedPhotosAdapter
import xvideos.pro.downloader.adapters.DownloadedVideoAdapter
import xvideos.pro.downloader.helpers.AdHelper
import xvideos.pro.downloader.interfaces.OnDeleteOperationSelect
import xvideos.pro.downloader.interfaces.OnNeedToChangeFragment

class DownloadFragment : Fragment(), View.OnClickListener {
    /**
     * Assigned in onCreateView; every header lookup goes through it, so using it before then
     * throws UninitializedPropertyAccessException.
     */
    lateinit var downloadView: View
    /**
     * Pager index that showTabs opens; setting it to 2, for example, opens the third page, and
     * header clicks then go to onOtherDeleteOperationSelect.
     */
    var initialPage = 0
    private val adHelper = AdHelper.getInstance()
    /**
     * One listener per page, all static; any that is null turns header clicks on its page into
     * no-ops.
     */
    companion object {
        var onVideoDeleteOperationSelect: OnDeleteOperationSelect? = null
        var onPhotosDeleteOperationSelect: OnDeleteOperationSelect? = null
        var onOtherDeleteOperationSelect: OnDeleteOperationSelect? = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        downloadView = inflater.inflate(R.layout.fragment_download, container, false)
        return downloadView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showSimpleView()
        setListener()
        showTabs()
    }

    private fun showSimpleView() {
        // Hidden on every refresh, so this fragment never shows the select-all checkbox itself.
        downloadView.findViewById<CheckBox>(R.id.checkboxAll).visibility = View.GONE
        downloadView.findViewById<TextView>(R.id.lblTitle).text = getString(R.string.downloaded)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // A pager can set the hint before the view exists; the view builds them itself then.
        if (view == null) return
        // Re-running these steps replaces the pager adapter and jumps back to initialPage.
        showSimpleView()
        showTabs()
    }

    override fun onClick(view: View?) {
        // Matches the clicked view by identity against the views found by id; clicks from any
        // other view are ignored.
        if (view == downloadView.findViewById<ImageView>(R.id.imgDelete)) {
            // Only indices 0 to 2 have a branch; any other page index does nothing.
            val currentPagePosition = requireView().findViewById<ViewPager>(R.id.viewPagerVideoPhotos).currentItem
            when (currentPagePosition) {
                0 -> {
                    onVideoDeleteOperationSelect?.onDeleteButtonClick()
                }
                1 -> {
                    onPhotosDeleteOperationSelect?.onDeleteButtonClick()
                }
                2 -> {
                    onOtherDeleteOperationSelect?.onDeleteButtonClick()
                }
            }
        } else if (view == downloadView.findViewById<CheckBox>(R.id.checkboxAll)) {
            val currentPagePosition = requireView().findViewById<ViewPager>(R.id.viewPagerVideoPhotos).currentItem
            when (currentPagePosition) {
                0 -> {
                    // Passes the checkbox state after this click has toggled it.
                    onVideoDeleteOperationSelect?.onAllSelect(downloadView.findViewById<CheckBox>(R.id.checkboxAll).isChecked)
                }
                1 -> {
                    onPhotosDeleteOperationSelect?.onAllSelect(downloadView.findViewById<CheckBox>(R.id.checkboxAll).isChecked)
                }
                2 -> {
                    onOtherDeleteOperationSelect?.onAllSelect(downloadView.findViewById<CheckBox>(R.id.checkboxAll).isChecked)
                }
            }
        }
    }

    private fun showTabs() {
        // Static fields, so the last DownloadFragment to build its tabs is the one the page
        // fragments see.
        VideoFragment.downloadFragment = this
        PhotosFragment.downloadFragment = this
        OthersFragment.downloadFragment = this
        requireView().findViewById<ViewPager>(R.id.viewPagerVideoPhotos).apply {
            // A new adapter on every call; using childFragmentManager nests the page fragments
            // under this fragment.
            adapter = DownloadedPagerAdapter(childFragmentManager)
        }
        // The tab labels come from the pager adapter's page titles.
        requireView().findViewById<TabLayout>(R.id.tabVideoPhotos).setupWithViewPager(
            requireView().findViewById(R.id.viewPagerVideoPhotos)
        )
        // true animates the scroll to initialPage instead of jumping straight there.
        requireView().findViewById<ViewPager>(R.id.viewPagerVideoPhotos).setCurrentItem(initialPage,true)

        requireView().findViewById<ImageView>(R.id.imgBack).setOnClickListener {
            activity?.onBackPressed()
        }
    }

    private fun setListener() {
        // All three adapters share one static callback, so the newest fragment replaces any
        // earlier one.
        DownloadedVideoAdapter.onNeedToChangeFragment = onNeedToChangeFragment
        DownloadedPhotosAdapter.onNeedToChangeFragment = onNeedToChangeFragment
        DownloadedOthersAdapter.onNeedToChangeFragment = onNeedToChangeFragment

        downloadView.findViewById<CheckBox>(R.id.checkboxAll).setOnClickListener(this)
        downloadView.findViewById<ImageView>(R.id.imgDelete).setOnClickListener(this)
    }

    private val onNeedToChangeFragment = object : OnNeedToChangeFragment {
        override fun changeFragment() {
            // The cast needs the host activity to be a MainActivity; any other host, or none,
            // makes this throw.
            adHelper.showAd(requireContext(),null,activity as MainActivity,R.id.navigation_home)
        }
    }

}
