/*
 * Runs the browser screen from database-backed settings and tabs. The first settings emission
 * applies the WebView options and starts observing tabs; onTabsChanged then picks the tab to show,
 * and openUrl and showHomePanel write the tab back through saveCurrentTab. BrowserClient blocks
 * the listed ad hosts, passes .m3u8 requests to detectPlaylist on the WebView's background thread,
 * and runs detectVideo when a page finishes. Both post their finds to the main thread, where
 * showFound stores them and tints the download button. showQualities hands the chosen stream to
 * Pump or to M3U8DownloadHelper, while openUrl and link clicks turn YouTube addresses into a
 * restriction dialog instead of loading them.
 */
package xvideos.pro.downloader.fragments

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.huxq17.download.Pump
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.launch
import xvideos.pro.downloader.R
import xvideos.pro.downloader.adapters.BookmarkAdapter
import xvideos.pro.downloader.adapters.DownloadResolutionAdapterM3U8
import xvideos.pro.downloader.adapters.DownloadResolutionAdapterSimple
import xvideos.pro.downloader.adapters.M3U8DownloadingAdapter
import xvideos.pro.downloader.adapters.TabsAdapter
import xvideos.pro.downloader.data.AppDatabase
import xvideos.pro.downloader.data.Bookmark
import xvideos.pro.downloader.data.BookmarkRepo
import xvideos.pro.downloader.data.Setting
import xvideos.pro.downloader.data.SettingRepo
import xvideos.pro.downloader.data.Tabs
import xvideos.pro.downloader.data.TabsRepo
import xvideos.pro.downloader.dialogs.HomePageDialog
import xvideos.pro.downloader.dialogs.SearchEngineDialog
import xvideos.pro.downloader.dialogs.YoutubeRestrictionDialog
import xvideos.pro.downloader.downloadinghelper.AajTakHelper
import xvideos.pro.downloader.downloadinghelper.AcFunDownloader
import xvideos.pro.downloader.downloadinghelper.CbsNewsHelper
import xvideos.pro.downloader.downloadinghelper.CnetHelper
import xvideos.pro.downloader.downloadinghelper.DailymotionHelper
import xvideos.pro.downloader.downloadinghelper.FacebookVideoHelper
import xvideos.pro.downloader.downloadinghelper.M3U8DownloadHelper
import xvideos.pro.downloader.downloadinghelper.SlikeDownloader
import xvideos.pro.downloader.downloadinghelper.SoundCloudHelper
import xvideos.pro.downloader.downloadinghelper.TechCrunchDownloader
import xvideos.pro.downloader.downloadinghelper.VeohHelper
import xvideos.pro.downloader.downloadinghelper.VimeoHelper
import xvideos.pro.downloader.downloadinghelper.VoxHelper
import xvideos.pro.downloader.helpers.SharedPrefHelper
import xvideos.pro.downloader.helpers.downloadFolder
import xvideos.pro.downloader.helpers.recordDownload
import xvideos.pro.downloader.interfaces.OnAdapterItemClick
import xvideos.pro.downloader.interfaces.OnItemCheckedListener
import xvideos.pro.downloader.interfaces.OnTabSelectionListener
import xvideos.pro.downloader.model.DownloadVideoData
import xvideos.pro.downloader.model.M3U8VideoDetails
import xvideos.pro.downloader.objects.InjectorUtils
import xvideos.pro.downloader.viewmodels.ShowAllTabsViewModel
import xvideos.pro.downloader.views.MovableFloatingActionButton

/**
 * The browser: one WebView showing the current tab, the bookmarks panel while no site is loaded, the tabs
 * list, and the download button for the video that the current page offers.
 */
class HomeFragment : Fragment() {
    lateinit var webView: WebView
    /**
     * The tab on screen; openUrl and showHomePanel change its address and title in place and then
     * save it.
     */
    var currentTab: Tabs? = null
    /**
     * Null until the first settings emission; the checks below treat null as every option being
     * off.
     */
    var setting: Setting? = null
    lateinit var settingRepo: SettingRepo
    lateinit var tabsRepo: TabsRepo
    var tabList: List<Tabs>? = null
    /**
     * When true, the next tab list containing a newer tab id selects that tab, and the flag is
     * then cleared.
     */
    var isLastIdSelected = false
    /**
     * Set by showFound only with a non-null video; showQualities prefers it over m3U8VideoDetails.
     */
    var vimeoVideo: DownloadVideoData? = null
    var m3U8VideoDetails: M3U8VideoDetails? = null
    private lateinit var bookmarkRepo: BookmarkRepo
    private lateinit var bookmarkAdapter: BookmarkAdapter
    private val adHelper by lazy(AdHelperProvider)
    private val sharedPrefHelper by lazy { SharedPrefHelper() }
    private val tabsViewModel: ShowAllTabsViewModel by viewModels {
        InjectorUtils.provideShowAllTabsViewModelFactory(requireContext())
    }
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The highest tab id seen so far, used to tell when a list first contains a newly inserted
     * tab.
     */
    private var newestTabId = 0

    /** The current page's address, also for the WebView client's background threads. */
    @Volatile
    private var pageUrl = ""

    companion object {
        /** A link handed to the browser by another screen; it opens when the browser shows. */
        @JvmField
        var externalLink: String? = null

        fun setExternalLink(link: String?) {
            externalLink = link
        }

        /**
         * Matched as substrings of the request host, so "adservice.google." covers the country
         * domains too.
         */
        private val adHosts = arrayOf(
            "doubleclick.net", "googlesyndication.com", "googleadservices.com", "adservice.google.", "adnxs.com"
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val database = AppDatabase.getInstance(requireContext())
        settingRepo = SettingRepo.getInstance(database.settingDao())
        tabsRepo = TabsRepo.getInstance(database.tabsDao())
        bookmarkRepo = BookmarkRepo.getInstance(database.bookmarkDao())
        webView = view.findViewById(R.id.webView)
        // JavaScript and DOM storage are turned on so site players and the video detection have
        // working pages.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = BrowserClient()
        webView.webChromeClient = CustomWebChromeClient(this)

        bookmarkAdapter = BookmarkAdapter(requireContext())
        bookmarkAdapter.onAdapterItemClick = object : OnAdapterItemClick {
            override fun onClick(position: Int) = loadExternalLink()
        }
        bookmarkAdapter.onItemCheckedListener = object : OnItemCheckedListener {
            override fun onCheckBoxClick() {
                view.findViewById<TextView>(R.id.lblBookmarkTitle).text =
                    getString(R.string._selected, bookmarkAdapter.siteUrlList.size)
            }
        }
        view.findViewById<RecyclerView>(R.id.recyclerHomeBookmark).adapter = bookmarkAdapter
        bookmarkRepo.getBookmarks().observe(viewLifecycleOwner) { bookmarkAdapter.submitList(it) }

        // Pages load only once the settings are known: saving history reads them.
        settingRepo.getSetting().observe(viewLifecycleOwner) {
            // Tabs are observed only after the first settings emission; later settings changes
            // only reapply the options.
            val isFirst = setting == null
            applySetting(it)
            if (isFirst) tabsRepo.getTabs().observe(viewLifecycleOwner) { tabs -> onTabsChanged(tabs) }
        }
        // The listener is set on TabsAdapter itself rather than on an instance, so it serves every
        // tabs list and is replaced each time the view is created.
        TabsAdapter.onTabSelectionListener = object : OnTabSelectionListener {
            override fun onTabSelect(tabs: Tabs?) {
                showTab(tabs ?: return)
            }
        }
        setListener(view)
    }

    private fun setListener(view: View) {
        val txtSiteUrl = view.findViewById<EditText>(R.id.txtSiteUrl)
        // Any editor action, such as Enter, opens the text; returning true consumes the action.
        txtSiteUrl.setOnEditorActionListener { _, _, _ ->
            openUrl(toAddress(txtSiteUrl.text.toString()))
            true
        }
        view.findViewById<View>(R.id.imgRefresh).setOnClickListener { webView.reload() }
        view.findViewById<View>(R.id.lblHome).setOnClickListener { showHomePanel() }
        view.findViewById<View>(R.id.lblTabs).setOnClickListener { showAllTabs() }
        view.findViewById<View>(R.id.lblBookmark).setOnClickListener { bookmarkCurrentPage() }
        view.findViewById<View>(R.id.lblDeleteBookmark).setOnClickListener { deleteBookmarks() }
        view.findViewById<View>(R.id.lblInProgress).setOnClickListener { showDownloadsInProgress() }
        view.findViewById<View>(R.id.fabDownload).setOnClickListener { showQualities() }
        view.findViewById<View>(R.id.lblIncognito).setOnClickListener {
            // While setting is null the safe call skips the assignment, so the toggle does
            // nothing.
            setting?.incognitoOn = setting?.incognitoOn != true
            updateSettingFromClick()
        }
        view.findViewById<View>(R.id.lblBlockAds).setOnClickListener {
            setting?.blockAds = setting?.blockAds != true
            updateSettingFromClickOnIo()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Coming back into view opens any link another screen left in externalLink.
        if (!hidden) loadExternalLink()
    }

    private fun applySetting(setting: Setting) {
        this.setting = setting
        // Form data and passwords are saved only when savePassword is explicitly true.
        webView.settings.saveFormData = setting.savePassword == true
        @Suppress("DEPRECATION")
        webView.settings.savePassword = setting.savePassword == true
        showToggle(R.id.lblIncognito, setting.incognitoOn == true)
        showToggle(R.id.lblBlockAds, setting.blockAds == true)
    }

    private fun showToggle(id: Int, isOn: Boolean) {
        requireView().findViewById<TextView>(id).setTextColor(
            ContextCompat.getColor(requireContext(), if (isOn) R.color.colorPrimary else R.color.colorBadgeText)
        )
    }

    /** Shows the selected tab (the newest after openInNewTab); with no tab left, a new one opens. */
    private fun onTabsChanged(tabs: List<Tabs>) {
        tabList = tabs
        if (tabs.isEmpty()) {
            // An empty list gets a fresh tab; its insert causes another emission, which then shows
            // it.
            lifecycleScope.launch { openInNewTab(newTab()) }
            return
        }
        // A new tab has the highest id; a list from before its insert does not select it yet.
        val isNewTabListed = tabs.last().id!! > newestTabId
        newestTabId = maxOf(newestTabId, tabs.last().id!!)
        val selectedTabId = sharedPrefHelper.getInt("selected_tab_id")
        val tab = if (isLastIdSelected && isNewTabListed) tabs.last()
            else tabs.firstOrNull { it.id == selectedTabId } ?: tabs.last()
        if (isNewTabListed) isLastIdSelected = false
        // The page is reloaded only when the tab actually changes, not on every database update,
        // such as the one saveCurrentTab causes.
        if (tab.id != currentTab?.id) showTab(tab)
        loadExternalLink()
    }

    private fun newTab() =
        Tabs(null, null, "Homepage", HomePageDialog.homePages[setting?.homePage]?.ifEmpty { null })

    private fun showTab(tab: Tabs) {
        currentTab = tab
        sharedPrefHelper.putInt("selected_tab_id", tab.id!!)
        // openUrl returns Unit, so the panel is shown only when the tab has no address.
        tab.siteUrl?.let { openUrl(it) } ?: showHomePanel()
    }

    private fun loadExternalLink() {
        val link = externalLink ?: return
        // The link is cleared before opening, so it is used once.
        externalLink = null
        openUrl(link)
    }

    /** A typed address, or otherwise a search with the chosen search engine. */
    private fun toAddress(text: String): String {
        val input = text.trim()
        return when {
            input.startsWith("http://") || input.startsWith("https://") -> input
            input.contains(".") && !input.contains(" ") -> "https://$input"
            else -> (SearchEngineDialog.searchEngines[setting?.searchEngine] ?: SearchEngineDialog.searchEngines.values.first()) +
                URLEncoder.encode(input, "UTF-8")
        }
    }

    private fun isYoutube(url: String) = url.contains("youtube.com") || url.contains("youtu.be")

    private fun openUrl(url: String) {
        // The check comes before any view change, so the tab and address bar stay as they were.
        if (isYoutube(url)) {
            showYoutubeRestriction()
            return
        }
        val view = requireView()
        view.findViewById<View>(R.id.linearHomePanel).visibility = View.GONE
        webView.visibility = View.VISIBLE
        view.findViewById<EditText>(R.id.txtSiteUrl).setText(url)
        // pageUrl is set before loading so requests issued during the load see the new page.
        pageUrl = url
        webView.loadUrl(url)
        currentTab?.siteUrl = url
        saveCurrentTab()
    }

    private fun showHomePanel() {
        webView.visibility = View.GONE
        requireView().findViewById<View>(R.id.linearHomePanel).visibility = View.VISIBLE
        requireView().findViewById<EditText>(R.id.txtSiteUrl).setText("")
        currentTab?.siteUrl = null
        currentTab?.title = "Homepage"
        saveCurrentTab()
    }

    private fun saveCurrentTab() {
        // The save runs in the fragment's lifecycleScope, so it is cancelled if the fragment is
        // destroyed first.
        lifecycleScope.launch { updateTabsOnReceivedTitle() }
    }

    /** Back goes back in the WebView; false when it has nowhere to go back to. */
    fun goBack(): Boolean {
        // On the home panel, or with no history, false lets the caller handle Back itself.
        if (webView.visibility != View.VISIBLE || !webView.canGoBack()) return false
        webView.goBack()
        return true
    }

    private fun showYoutubeRestriction() {
        val dialog = YoutubeRestrictionDialog()
        dialog.onOtherSiteSelect = object : YoutubeRestrictionDialog.OnOtherSiteSelect {
            // Choosing another site opens whatever externalLink holds when the choice is made.
            override fun onSiteSelect() = loadExternalLink()
        }
        dialog.show(childFragmentManager, dialog.javaClass.simpleName)
    }

    private fun bookmarkCurrentPage() {
        // Nothing is saved when there is no tab or the tab shows the home panel.
        val tab = currentTab ?: return
        val siteUrl = tab.siteUrl ?: return
        lifecycleScope.launch {
            bookmarkRepo.insert(Bookmark(null, tab.icon, tab.title, siteUrl))
            Toast.makeText(requireContext(), R.string.bookmark_saved, Toast.LENGTH_SHORT).show()
        }
    }

    /** The first press shows the checkboxes; the second deletes the checked bookmarks. */
    private fun deleteBookmarks() {
        val title = requireView().findViewById<TextView>(R.id.lblBookmarkTitle)
        if (bookmarkAdapter.isShowCheckBox) {
            // The checked addresses are copied before the launch because the adapter's set is
            // cleared on the next press.
            val siteUrls = bookmarkAdapter.siteUrlList.toList()
            lifecycleScope.launch { bookmarkRepo.delete(siteUrls) }
            bookmarkAdapter.isShowCheckBox = false
            title.setText(R.string.bookmarks)
        } else {
            bookmarkAdapter.siteUrlList.clear()
            bookmarkAdapter.isShowCheckBox = true
            title.text = getString(R.string._selected, 0)
        }
        bookmarkAdapter.notifyDataSetChanged()
    }

    private fun showAllTabs() {
        val recyclerView = RecyclerView(requireContext())
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.tabs)
            .setView(recyclerView)
            .setPositiveButton(R.string.new_tab) { _, _ -> lifecycleScope.launch { openInNewTab(newTab()) } }
            .create()
        // Every tabs emission while the dialog is open rebuilds the adapter; the observer is
        // removed on dismiss so it does not outlive the dialog.
        val observer = Observer<List<Tabs>> { tabs ->
            recyclerView.adapter = TabsAdapter(requireContext(), tabs, tabsViewModel).apply {
                onAdapterItemClick = object : OnAdapterItemClick {
                    // A tap only closes the dialog; the switch itself goes through
                    // TabsAdapter.onTabSelectionListener.
                    override fun onClick(position: Int) = dialog.dismiss()
                }
            }
        }
        tabsViewModel.tabs.observe(viewLifecycleOwner, observer)
        dialog.setOnDismissListener { tabsViewModel.tabs.removeObserver(observer) }
        dialog.show()
    }

    private fun showDownloadsInProgress() {
        val m3U8DownloadHelper = M3U8DownloadHelper.getInstance(requireContext())
        val adapter = M3U8DownloadingAdapter(requireActivity())
        val recyclerView = RecyclerView(requireContext())
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        // onChange is a single slot, so this replaces any other listener and is cleared when the
        // dialog closes. The helper calls it on the main thread.
        m3U8DownloadHelper.onChange = { adapter.notifyDataSetChanged() }
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.in_progress)
            .setView(recyclerView)
            .setNegativeButton(R.string.close, null)
            .setOnDismissListener { m3U8DownloadHelper.onChange = null }
            .show()
    }

    /** Runs the helper of the page's site; a video it finds lights up the download button. */
    private fun detectVideo(url: String) {
        // Helper callbacks may arrive on any thread, so each find is posted to the main thread.
        // Only the first matching site runs, and other pages detect nothing here.
        val onFound = { video: DownloadVideoData? -> mainHandler.post { showFound(video, null) } }
        when {
            url.contains("facebook.") -> FacebookVideoHelper(url).startParse { onFound(it) }
            url.contains("vimeo.") -> VimeoHelper(url).startParse { onFound(it) }
            url.contains("soundcloud.") -> SoundCloudHelper(url).startParse { onFound(it) }
            url.contains("veoh.") -> VeohHelper(url).startParse { onFound(it) }
            url.contains("cnet.") -> CnetHelper(url).startParse { onFound(it) }
            url.contains("cbsnews.") -> CbsNewsHelper(url).startParse { onFound(it) }
            // This helper returns its result directly, so it runs on its own thread.
            url.contains(".aajtak.") -> Thread { onFound(AajTakHelper(url).startParse()) }.start()
        }
    }

    /** Reads an HLS playlist that the page requested; runs on the WebView's background thread. */
    private fun detectPlaylist(playlistUrl: String) {
        // pageUrl is read once so that every check below uses the same page even if it changes
        // meanwhile.
        val page = pageUrl
        val title = currentTab?.title ?: page
        val onFound = { video: DownloadVideoData?, details: M3U8VideoDetails? ->
            mainHandler.post { showFound(video, details) }
            Unit
        }
        try {
            when {
                page.contains("dailymotion.") -> DailymotionHelper(playlistUrl).startParse().let {
                    // An empty string from the helper means no stream was found.
                    if (it.isNotEmpty()) onFound(DownloadVideoData(title, it, 0, null, ".mp4"), null)
                }
                page.contains("acfun.") -> AcFunDownloader().startParse(playlistUrl, title, onFound)
                page.contains("techcrunch.") -> TechCrunchDownloader().startParse(playlistUrl, title, onFound)
                // Slike is matched on the playlist address rather than on the page.
                playlistUrl.contains("slike") -> SlikeDownloader().startParse(playlistUrl, title, onFound)
                page.contains("vox.") -> VoxHelper().startParse(playlistUrl, title, onFound)
            }
        } catch (e: Exception) {
        }
    }

    private fun showFound(video: DownloadVideoData?, details: M3U8VideoDetails?) {
        // The view can be gone by the time the post runs; a result with nothing found changes
        // nothing.
        if (view == null || (video == null && details == null)) return
        // Each kind of find is kept separately, so a later playlist does not clear an earlier
        // direct video.
        if (video != null) vimeoVideo = video
        if (details != null) m3U8VideoDetails = details
        requireView().findViewById<MovableFloatingActionButton>(R.id.fabDownload).backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.colorFound))
    }

    /** The found video's qualities; a tap selects one and Download starts it. */
    private fun showQualities() {
        val video = vimeoVideo
        val details = m3U8VideoDetails
        val adapter: BaseAdapter = when {
            video != null -> DownloadResolutionAdapterSimple(video, requireActivity())
            details != null -> DownloadResolutionAdapterM3U8(details, requireActivity())
            else -> {
                Toast.makeText(requireContext(), R.string.no_video_found, Toast.LENGTH_SHORT).show()
                return
            }
        }
        val listView = ListView(requireContext())
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            video?.selectedResolution = position
            details?.selectedResolution = position
            adapter.notifyDataSetChanged()
        }
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.choose_quality)
            .setView(listView)
            .setPositiveButton(R.string.download) { _, _ -> if (video != null) download(video) else download(details!!) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    @Suppress("DEPRECATION")
    private fun canDownload(): Boolean {
        val connectivityManager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the type is null, which is not Wi-Fi, so a Wi-Fi-only setting
        // refuses the download.
        if (setting?.downloadOverWifi == true && connectivityManager.activeNetworkInfo?.type != ConnectivityManager.TYPE_WIFI) {
            Toast.makeText(requireContext(), R.string.wifi_only, Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /**
     * Characters other than letters, digits, underscore, space, dot and hyphen become "_", and the
     * name is cut to 80 characters before the extension is added. For example, "A/B: clip?" with
     * ".mp4" becomes "A_B_ clip_.mp4".
     */
    private fun downloadFile(title: String?, extension: String?) = File(
        requireContext().downloadFolder(setting),
        (title ?: "video").replace(Regex("[^\\w .-]"), "_").take(80) + extension
    )

    private fun download(video: DownloadVideoData) {
        if (!canDownload()) return
        val context = requireContext().applicationContext
        // The timestamp is used both as the Pump task id and as the id recorded in Downloads.
        val downloadId = System.nanoTime().toString()
        // The page address is captured at click time, because pageUrl changes when the user moves
        // on.
        val downloadFrom = pageUrl
        Pump.download(downloadId, video.videoResolution!![video.selectedResolution ?: 0].videoLink,
            downloadFile(video.title, video.extension)) { file ->
            if (file != null) context.recordDownload(file.path, downloadFrom, downloadId)
            mainHandler.post {
                Toast.makeText(context, if (file != null) R.string.download_finished else R.string.download_failed,
                    Toast.LENGTH_SHORT).show()
            }
        }
        Toast.makeText(context, R.string.download_started, Toast.LENGTH_SHORT).show()
    }

    private fun download(details: M3U8VideoDetails) {
        if (!canDownload()) return
        M3U8DownloadHelper.getInstance(requireContext()).addDownload(
            details.copy(downloadFrom = pageUrl, downloadLocation = downloadFile(details.title, ".mp4").path)
        )
        Toast.makeText(requireContext(), R.string.download_started, Toast.LENGTH_SHORT).show()
    }

    private inner class BrowserClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Returning false lets the WebView load non-YouTube links itself.
            if (!isYoutube(request.url.toString())) return false
            showYoutubeRestriction()
            return true
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // This also follows redirects and link navigation, which bypass openUrl.
            pageUrl = url
        }

        override fun onPageFinished(view: WebView, url: String) = detectVideo(url)

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val host = request.url.host.orEmpty()
            // An empty body stands in for blocked ad requests; the setting is read here on a
            // WebView thread.
            if (setting?.blockAds == true && adHosts.any { host.contains(it) }) {
                return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
            }
            // Only the path is checked, so query strings after .m3u8 do not stop detection.
            if (request.url.path.orEmpty().endsWith(".m3u8")) detectPlaylist(request.url.toString())
            // Null lets the WebView fetch the request as usual.
            return null
        }
    }
}
