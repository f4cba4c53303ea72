/*
 * Thin repositories over the DAOs; getInstance builds a new object on each call rather than
 * reusing one. Three of them add a rule on the way: HistoryRepo stamps a missing visit time,
 * TabsRepo copies the generated id back and skips updates for unsaved tabs, and SettingRepo
 * filters and copies the observed settings row.
 */
package xvideos.pro.downloader.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map

class DownloadsRepo(private val downloadsDao: DownloadsDao) {
    fun getDownloads(): LiveData<List<Downloads>> = downloadsDao.getDownloads()
    suspend fun insert(downloads: Downloads) = downloadsDao.insert(downloads)
    suspend fun deleteDownload(downloadLocation: String) = downloadsDao.deleteDownload(downloadLocation)

    companion object {
        fun getInstance(downloadsDao: DownloadsDao) = DownloadsRepo(downloadsDao)
    }
}

class HistoryRepo(private val historyDao: HistoryDao) {
    fun getHistory(): LiveData<List<History>> = historyDao.getHistory()
    /**
     * An explicit visitTime is kept; a null one gets the current time, and this changes the
     * caller's object as well.
     */
    suspend fun insert(history: History) =
        historyDao.insert(history.apply { if (visitTime == null) visitTime = System.currentTimeMillis() })
    suspend fun deleteFullHistory() = historyDao.deleteFullHistory()

    companion object {
        fun getInstance(historyDao: HistoryDao) = HistoryRepo(historyDao)
    }
}

class BookmarkRepo(private val bookmarkDao: BookmarkDao) {
    fun getBookmarks(): LiveData<List<Bookmark>> = bookmarkDao.getBookmarks()
    suspend fun insert(bookmark: Bookmark) = bookmarkDao.insert(bookmark)
    suspend fun delete(siteUrls: List<String?>) = bookmarkDao.deleteBySiteUrl(siteUrls)

    companion object {
        fun getInstance(bookmarkDao: BookmarkDao) = BookmarkRepo(bookmarkDao)
    }
}

class TabsRepo(private val tabsDao: TabsDao) {
    fun getTabs(): LiveData<List<Tabs>> = tabsDao.getTabs()
    /**
     * Writes the new row id back into tabs, so a later updateTabData or delete finds the row; a
     * Long id beyond Int range would wrap.
     */
    suspend fun insert(tabs: Tabs): Int = tabsDao.insert(tabs).toInt().also { tabs.id = it }
    /** Returns the number of rows updated: 0 when the tab has no row yet. */
    suspend fun updateTabData(tabs: Tabs?): Int = if (tabs?.id == null) 0 else tabsDao.update(tabs)
    suspend fun delete(tabs: Tabs) = tabsDao.delete(tabs)

    companion object {
        fun getInstance(tabsDao: TabsDao) = TabsRepo(tabsDao)
    }
}

class SettingRepo(private val settingDao: SettingDao) {
    /**
     * The settings row. A repeated query result is not passed on, and each one is a copy, so a screen's
     * unsaved change to the last one is never overwritten by it.
     */
    fun getSetting(): LiveData<Setting> = settingDao.getSetting().distinctUntilChanged().map { it.copy() }
    /**
     * A one-time read on each call, with neither the filtering nor the copy that getSetting
     * applies.
     */
    suspend fun get(): Setting = settingDao.get()
    suspend fun update(setting: Setting) = settingDao.update(setting)

    companion object {
        fun getInstance(settingDao: SettingDao) = SettingRepo(settingDao)
    }
}
