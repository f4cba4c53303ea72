/*
 * Routes WebView page events into HomeFragment. Progress updates refresh the address field, the
 * refresh icon and the progress bar. Icon and title events store data on the current tab and
 * launch GlobalScope coroutines to persist it and refresh the tabs. Show and hide custom view
 * events lay a full-screen view over the activity's decor view in landscape, then restore the
 * orientation and system UI flags saved in the m-prefixed fields, so hiding relies on an earlier
 * show.
 */
package xvideos.pro.downloader.fragments

import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.core.content.ContextCompat

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import xvideos.pro.downloader.R
import xvideos.pro.downloader.data.AppDatabase
import xvideos.pro.downloader.data.HistoryRepo
import xvideos.pro.downloader.helpers.toByteArray
import xvideos.pro.downloader.views.MovableFloatingActionButton

class CustomWebChromeClient(private val homeFragment: HomeFragment) : WebChromeClient() {
    var mOriginalSystemUiVisibility: Int? = null
    var mOriginalOrientation: Int? = null
    var mCustomView: View? = null
    var mCustomViewCallback: CustomViewCallback? = null
    var mFullScreenContainer: FrameLayout? = null
    /**
     * Returns a fresh 50 by 50 ARGB_8888 bitmap as the poster shown before a video plays, in place
     * of the WebView's default.
     */
    override fun getDefaultVideoPoster(): Bitmap? {
        return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        // Every view lookup below goes through requireView, which throws once the fragment is
        // detached, hence the early return.
        if (!homeFragment.isAdded) return
        homeFragment.requireView().findViewById<EditText>(R.id.txtSiteUrl).setText(homeFragment.webView.url)
        homeFragment.currentTab?.siteUrl=homeFragment.webView.url
        homeFragment.requireView().findViewById<ImageView>(R.id.imgRefresh).setImageResource(R.drawable.home_refresh)
        homeFragment.requireView().findViewById<ImageView>(R.id.imgRefresh).tag ="image_of_refresh"
        // A finished load of 100 resets the bar to 0 so it looks empty, while 45 shows as 45.
        homeFragment.requireView().findViewById<ProgressBar>(R.id.progressLoading)
            .progress = if (newProgress == 100) 0 else newProgress
    }

    override fun onReceivedIcon(view: WebView?, bitmap: Bitmap?) {
        // The icon is stored on the tab before either coroutine starts, so both see it.
        homeFragment.currentTab?.icon=bitmap?.toByteArray()
        val historyRepo = HistoryRepo.getInstance(AppDatabase.getInstance(homeFragment.webView.context).historyDao())
        GlobalScope.launch {
            homeFragment.saveIconHistory(historyRepo)
        }

        // This is launched separately from the history save, so the two run in no fixed order.
        GlobalScope.launch {
            homeFragment.updateTabsOnReceivedIcon()
        }
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        // Takes the WebView's own title rather than the title argument.
        homeFragment.currentTab?.title=view?.title
        GlobalScope.launch {
            homeFragment.updateTabsOnReceivedTitle()
        }
        // Only while the fragment is attached, and for URLs without ".aajtak.", are the found video
        // details cleared and the download button recolored.
        if (homeFragment.isAdded && homeFragment.webView.url?.contains(".aajtak.") != true) {
            homeFragment.vimeoVideo = null
            homeFragment.m3U8VideoDetails = null
            homeFragment.requireView().findViewById<MovableFloatingActionButton>(R.id.fabDownload).backgroundTintList =
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        homeFragment.requireContext(),
                        R.color.colorBadgeText
                    )
                )
        }
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        // A second show while one is active only hides the current view, and the new view is never
        // attached.
        if (mCustomView != null) {
            onHideCustomView()
            return
        }
        mCustomView = view
        // These are saved before anything changes, so onHideCustomView can restore the exact prior
        // flags and orientation.
        mOriginalSystemUiVisibility = homeFragment.activity?.window?.decorView?.systemUiVisibility
        mOriginalOrientation = homeFragment.activity?.requestedOrientation
        mCustomViewCallback = callback
        homeFragment.activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        (homeFragment.activity?.window?.decorView as? FrameLayout)?.addView(
            mCustomView,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )
        homeFragment.activity?.window?.decorView?.setSystemUiVisibility(3846)
    }

    override fun onHideCustomView() {
        (homeFragment.activity?.window?.decorView as? FrameLayout)?.removeView(mCustomView)
        mCustomView = null
        // Restores what onShowCustomView saved, and both !! throw if no show ran first.
        homeFragment.activity?.window?.decorView?.setSystemUiVisibility(mOriginalSystemUiVisibility!!)
        homeFragment.activity?.requestedOrientation = mOriginalOrientation!!
        // Signals the WebView that the custom view is gone, then drops the callback so a later
        // hide does not signal it again.
        mCustomViewCallback?.onCustomViewHidden()
        mCustomViewCallback = null
    }
}
