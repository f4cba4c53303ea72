/*
 * Tests the repositories directly against the app's database inside runBlocking, with no UI. Reads
 * go through the LiveData queries, taken with valueNow, so each check also covers the query that
 * the screens observe.
 */
package xvideos.pro.downloader

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xvideos.pro.downloader.data.Bookmark
import xvideos.pro.downloader.data.Downloads
import xvideos.pro.downloader.data.DownloadsRepo
import xvideos.pro.downloader.data.History
import xvideos.pro.downloader.data.HistoryRepo
import xvideos.pro.downloader.data.BookmarkRepo
import xvideos.pro.downloader.data.SettingRepo
import xvideos.pro.downloader.data.Tabs
import xvideos.pro.downloader.data.TabsRepo

/** The queries that the jobs rest on, through the repositories that the app uses. */
@RunWith(RobolectricTestRunner::class)
class DataTest : AppTest() {
    @Test
    fun settingRowStartsWithDefaultsAndKeepsUpdates() = runBlocking {
        val settingRepo = SettingRepo.getInstance(database.settingDao())
        // The setting row exists before any write, with Google as its search engine.
        assertEquals("Google", settingRepo.getSetting().valueNow().searchEngine)
        val setting = settingRepo.get()
        // The change only counts after update; both the suspend read and the LiveData then show
        // it.
        setting.setIncognitoOn(true)
        settingRepo.update(setting)
        assertEquals(true, settingRepo.get().incognitoOn)
        assertEquals(true, settingRepo.getSetting().valueNow().incognitoOn)
    }

    @Test
    fun tabsAreUpdatedOnlyOnceStored() = runBlocking {
        val tabsRepo = TabsRepo.getInstance(database.tabsDao())
        val tab = Tabs(null, null, "Homepage", null)
        // updateTabData on a tab that is not stored, or on null, updates 0 rows and inserts
        // nothing; the final list proves no row appeared. After insert, the same object updates 1
        // row.
        assertEquals(0, tabsRepo.updateTabData(tab))
        assertEquals(0, tabsRepo.updateTabData(null))
        tabsRepo.insert(tab)
        tab.siteUrl = "https://a.example/"
        assertEquals(1, tabsRepo.updateTabData(tab))
        tabsRepo.insert(Tabs(null, null, "Second", null))
        // delete removes only the given tab and leaves the one inserted after it.
        tabsRepo.delete(tab)
        assertEquals(listOf("Second"), database.tabsDao().getTabs().valueNow().map { it.title })
    }

    @Test
    fun historyBookmarksAndDownloadsAreListedAndDeleted() = runBlocking {
        val historyRepo = HistoryRepo.getInstance(database.historyDao())
        historyRepo.insert(History(null, null, "Old", "https://old.example/", 1L))
        historyRepo.insert(History(null, null, "New", "https://new.example/", null))
        // The later insert is listed first, even though its time is null and the older row's time
        // is 1L.
        assertEquals(listOf("New", "Old"), historyRepo.getHistory().valueNow().map { it.title })
        historyRepo.deleteFullHistory()
        assertEquals(0, historyRepo.getHistory().valueNow().size)

        val bookmarkRepo = BookmarkRepo.getInstance(database.bookmarkDao())
        listOf("a", "b", "c").forEach { bookmarkRepo.insert(Bookmark(null, null, it, "https://$it.example/")) }
        // Takes a list of addresses and removes every bookmark that has one of them.
        bookmarkRepo.delete(listOf("https://a.example/", "https://c.example/"))
        assertEquals(listOf("b"), bookmarkRepo.getBookmarks().valueNow().map { it.title })

        val downloadsRepo = DownloadsRepo.getInstance(database.downloadsDao())
        downloadsRepo.insert(Downloads(null, "/d/a.mp4", "https://a.example/", "1"))
        downloadsRepo.insert(Downloads(null, "/d/b.mp4", "https://b.example/", "2"))
        // Deletion matches on downloadLocation.
        downloadsRepo.deleteDownload("/d/a.mp4")
        assertEquals(listOf("/d/b.mp4"), downloadsRepo.getDownloads().valueNow().map { it.downloadLocation })
    }
}
