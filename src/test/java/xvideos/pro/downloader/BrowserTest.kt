/*
 * Robolectric tests that drive MainActivity's browser the way a user would. They type into the
 * address box, press toolbar views and list rows, and then check the WebView shadow's last
 * address, its reload and back counts, and the database tables. home and webView are getters, so
 * each read goes through main.homeFragment again. Writes that land through observers or coroutines
 * are awaited with waitFor, while direct loads are checked right after the call returns.
 */
package xvideos.pro.downloader

import android.graphics.Bitmap
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xvideos.pro.downloader.data.Bookmark
import xvideos.pro.downloader.data.History
import xvideos.pro.downloader.data.SettingRepo
import xvideos.pro.downloader.fragments.HomeFragment

/** The browser, its tabs, history, bookmarks and the YouTube restriction, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class BrowserTest : AppTest() {
    private lateinit var main: MainActivity
    private val home: HomeFragment get() = main.homeFragment
    private val webView: WebView get() = home.webView

    /**
     * Must run first in each test, as main is lateinit and every helper reads it.
     */
    private fun start() {
        main = startMain().get()
    }

    private fun type(text: String) {
        val txtSiteUrl = main.findViewById<EditText>(R.id.txtSiteUrl)
        txtSiteUrl.setText(text)
        // Sends the Go action, as the keyboard's Go key would.
        txtSiteUrl.onEditorAction(EditorInfo.IME_ACTION_GO)
    }

    private fun click(id: Int) = main.findViewById<View>(id).performClick()

    /**
     * Null until the WebView has been asked to load anything.
     */
    private fun loadedUrl() = shadowOf(webView).lastLoadedUrl

    @Test
    fun typedAddressLoadsOtherTextIsSearchedRefreshAndBackWork() {
        start()
        assertEquals(View.GONE, webView.visibility)
        type("example.com")
        assertEquals("https://example.com", loadedUrl())
        assertEquals(View.VISIBLE, webView.visibility)
        type("http://localhost:8080/a")
        assertEquals("http://localhost:8080/a", loadedUrl())
        type("cute cats")
        assertEquals("https://www.google.com/search?q=cute+cats", loadedUrl())
        // Written straight to the database, so the fragment sees the new engine only once its
        // observer runs; hence waitFor before typing.
        runBlocking { SettingRepo(database.settingDao()).update(home.setting!!.copy(searchEngine = "Bing")) }
        waitFor("the setting reaches the browser") { home.setting?.searchEngine == "Bing" }
        type("dogs")
        assertEquals("https://www.bing.com/search?q=dogs", loadedUrl())

        click(R.id.imgRefresh)
        assertEquals(1, shadowOf(webView).reloadInvocations)
        waitFor("the progress bar ends empty") { main.findViewById<android.widget.ProgressBar>(R.id.progressLoading).progress == 0 }
        // Two entries give back something to return to. Back then goes back in the WebView instead
        // of finishing the activity.
        shadowOf(webView).pushEntryToHistory("https://example.com")
        shadowOf(webView).pushEntryToHistory("https://www.bing.com/search?q=dogs")
        main.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(main.isFinishing)
    }

    @Test
    fun titleAndIconGoToTheTabAndToHistoryUnlessIncognito() {
        start()
        type("https://news.example/")
        val icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        shadowOf(webView).webChromeClient.onReceivedIcon(webView, icon)
        // Receiving an icon puts the page into history with that icon. No title is delivered here,
        // so the tab's title is expected to equal its address.
        waitFor("the page is in history") {
            database.historyDao().getHistory().valueNow().any { it.siteUrl == "https://news.example/" && it.icon != null }
        }
        waitFor("the tab holds title, address and icon") {
            database.tabsDao().getTabs().valueNow().single().let {
                it.title == "https://news.example/" && it.siteUrl == "https://news.example/" && it.icon != null
            }
        }

        // With incognito on, the tab still follows the new page but history gets no row. The
        // history check runs after the tab has been updated from the same icon.
        click(R.id.lblIncognito)
        waitFor("incognito is stored") { home.setting?.incognitoOn == true }
        type("https://secret.example/")
        shadowOf(webView).webChromeClient.onReceivedIcon(webView, icon)
        waitFor("the tab moved on") { database.tabsDao().getTabs().valueNow().single().siteUrl == "https://secret.example/" }
        assertFalse(database.historyDao().getHistory().valueNow().any { it.siteUrl == "https://secret.example/" })

        // A title or icon that comes after the browser has left the screen is taken without a crash.
        val client = shadowOf(webView).webChromeClient
        val detachedWebView = webView
        // commitNow removes the fragment at once, so the callbacks below reach a client whose
        // fragment has already left.
        main.supportFragmentManager.beginTransaction().remove(home).commitNow()
        client.onReceivedTitle(detachedWebView, "Late")
        client.onReceivedIcon(detachedWebView, icon)
    }

    @Test
    fun tabsAreAddedSelectedAndClosed() {
        start()
        type("https://first.example/")
        click(R.id.lblTabs)
        (latestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("a second tab opens on the home panel") {
            home.tabList?.size == 2 && main.findViewById<View>(R.id.linearHomePanel).visibility == View.VISIBLE
        }
        type("https://second.example/")

        click(R.id.lblTabs)
        val tabsDialog = latestDialog()
        val list = tabsDialog.window!!.decorView.find(RecyclerView::class.java)!!
        waitFor("both tabs are listed") { list.adapter?.itemCount == 2 }
        // Picking a row loads that tab's address at once, stores its id under selected_tab_id in
        // the downloader preferences, and closes the dialog.
        list.row(0).findViewById<View>(R.id.relTabMain).performClick()
        assertEquals("https://first.example/", loadedUrl())
        assertEquals(home.currentTab!!.id, app.getSharedPreferences("downloader", 0).getInt("selected_tab_id", -1))
        assertFalse(tabsDialog.isShowing)

        click(R.id.lblTabs)
        val closeList = latestDialog().window!!.decorView.find(RecyclerView::class.java)!!
        waitFor("both tabs are listed") { closeList.adapter?.itemCount == 2 }
        // Closing the selected first tab switches the browser to the remaining tab's address.
        closeList.row(0).findViewById<View>(R.id.imgCloseTab).performClick()
        assertEquals("https://second.example/", loadedUrl())
        waitFor("one tab is left") { database.tabsDao().getTabs().valueNow().map { it.siteUrl } == listOf("https://second.example/") }
    }


    @Test
    fun bookmarksAreAddedOpenedAndDeleted() {
        start()
        type("https://saved.example/")
        // Each lblBookmark press saves the page that is open at that moment.
        click(R.id.lblBookmark)
        type("https://other.example/")
        click(R.id.lblBookmark)
        // lblHome brings up the home panel with its bookmark list and hides the WebView.
        click(R.id.lblHome)
        val list = main.findViewById<RecyclerView>(R.id.recyclerHomeBookmark)
        waitFor("the bookmarks show on the home panel") { list.adapter!!.itemCount == 2 }
        assertEquals(View.GONE, webView.visibility)

        // Row 0 is the first bookmark saved, so this list keeps insertion order.
        list.row(0).performClick()
        assertEquals("https://saved.example/", loadedUrl())

        click(R.id.lblHome)
        // The first press enters selection mode, and the second press deletes the ticked rows.
        click(R.id.lblDeleteBookmark)
        list.row(1).findViewById<View>(R.id.checkboxSelect).performClick()
        assertTrue(main.findViewById<android.widget.TextView>(R.id.lblBookmarkTitle).text.contains("1 selected"))
        // Rebinding the row must not clear its tick, or the selection would be lost on scroll.
        list.adapter!!.notifyItemChanged(1)
        assertTrue("a rebound row stays ticked", list.row(1).findViewById<android.widget.CheckBox>(R.id.checkboxSelect).isChecked)
        click(R.id.lblDeleteBookmark)
        waitFor("the checked bookmark is deleted") {
            database.bookmarkDao().getBookmarks().valueNow().map { it.siteUrl } == listOf("https://saved.example/")
        }
    }

    @Test
    fun youtubeShowsTheRestrictionDialogWhoseSitesOpenInTheBrowser() {
        start()
        // A YouTube address is not loaded; a dialog opens instead. The youtu.be form below is
        // caught the same way.
        type("https://www.youtube.com/watch?v=1")
        val dialog = latestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(null, loadedUrl())
        dialog.findViewById<View>(R.id.linearVimeo).performClick()
        // Runs the posted main-thread work that the Vimeo choice needs before its load shows.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("https://vimeo.com/categories", loadedUrl())
        assertFalse(dialog.isShowing)

        type("youtu.be/abc")
        // Closing with imgClose loads nothing, so the last address is still Vimeo's.
        latestDialog().findViewById<View>(R.id.imgClose).performClick()
        assertEquals("https://vimeo.com/categories", loadedUrl())
    }

    @Test
    fun historyAndBookmarkRowsOpenTheirPagesInTheBrowser() {
        start()
        main.navigateTo(R.id.navigation_history)
        // With no history, nativeAdHistory is the view that shows as the empty placeholder.
        waitFor("empty history shows its placeholder") { main.findViewById<View>(R.id.nativeAdHistory)?.visibility == View.VISIBLE }
        runBlocking { database.historyDao().insert(History(null, null, "Old page", "https://old.example/", 1L)) }
        val historyList = main.findViewById<RecyclerView>(R.id.recyclerHistory)
        waitFor("history is listed") { historyList.adapter?.itemCount == 1 }
        // A history row switches back to the home fragment and loads the row's address there.
        historyList.row(0).performClick()
        assertTrue(home.isVisible)
        assertEquals("https://old.example/", loadedUrl())

        runBlocking { database.bookmarkDao().insert(Bookmark(null, null, "Kept", "https://kept.example/")) }
        main.navigateTo(R.id.navigation_bookmark)
        val bookmarkList = main.findViewById<RecyclerView>(R.id.recyclerBookmark)
        waitFor("bookmarks are listed") { bookmarkList.adapter?.itemCount == 1 }
        assertNotNull(bookmarkList.row(0))
        bookmarkList.row(0).performClick()
        assertEquals("https://kept.example/", loadedUrl())
    }
}
