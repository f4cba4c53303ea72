/*
 * View models that hand the database's LiveData lists and setting to screens and write changes
 * back through their repositories. Writes in SettingViewModel and ShowAllTabsViewModel run in
 * viewModelScope, so they are cancelled if the view model is cleared first. deleteVideo is a
 * suspend call that runs in the caller's scope.
 */
package xvideos.pro.downloader.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import xvideos.pro.downloader.data.BookmarkRepo
import xvideos.pro.downloader.data.Downloads
import xvideos.pro.downloader.data.DownloadsRepo
import xvideos.pro.downloader.data.History
import xvideos.pro.downloader.data.HistoryRepo
import xvideos.pro.downloader.data.Setting
import xvideos.pro.downloader.data.SettingRepo
import xvideos.pro.downloader.data.Tabs
import xvideos.pro.downloader.data.TabsRepo

class BookmarkViewModel(bookmarkRepo: BookmarkRepo) : ViewModel() {
    val bookMarkList = bookmarkRepo.getBookmarks()
}

class HistoryViewModel(historyRepo: HistoryRepo) : ViewModel() {
    val historyList: LiveData<List<History>> = historyRepo.getHistory()
}

class DownloadsViewModel(private val downloadsRepo: DownloadsRepo) : ViewModel() {
    val downloadsList: LiveData<List<Downloads>> = downloadsRepo.getDownloads()

    suspend fun deleteVideo(downloadLocation: String) = downloadsRepo.deleteDownload(downloadLocation)
}

class SettingViewModel(private val settingRepo: SettingRepo) : ViewModel() {
    /**
     * Fetched once at construction, so every getSettings call returns the same LiveData.
     */
    private val setting = settingRepo.getSetting()

    fun getSettings(): LiveData<Setting> = setting

    fun updateSettings(setting: Setting) {
        viewModelScope.launch { settingRepo.update(setting) }
    }
}

class ShowAllTabsViewModel(private val tabsRepo: TabsRepo) : ViewModel() {
    val tabs = tabsRepo.getTabs()

    fun removeTab(tabs: Tabs?) {
        // A null tab ends the coroutine without touching the repository.
        viewModelScope.launch { tabsRepo.delete(tabs ?: return@launch) }
    }
}
