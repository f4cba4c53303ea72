/*
 * Builds ViewModelProvider factories that wire each screen's view model to its repository over a
 * DAO from AppDatabase.getInstance. Each factory only captures the context. The database and
 * repository are fetched when the provider first calls create, not when the factory is built.
 */
package xvideos.pro.downloader.objects

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import xvideos.pro.downloader.data.AppDatabase
import xvideos.pro.downloader.data.BookmarkRepo
import xvideos.pro.downloader.data.DownloadsRepo
import xvideos.pro.downloader.data.HistoryRepo
import xvideos.pro.downloader.data.SettingRepo
import xvideos.pro.downloader.data.TabsRepo
import xvideos.pro.downloader.viewmodels.BookmarkViewModel
import xvideos.pro.downloader.viewmodels.DownloadsViewModel
import xvideos.pro.downloader.viewmodels.HistoryViewModel
import xvideos.pro.downloader.viewmodels.SettingViewModel
import xvideos.pro.downloader.viewmodels.ShowAllTabsViewModel

object InjectorUtils {
    /**
     * Wraps a lambda as a factory that ignores modelClass. The cast to T is unchecked, so each
     * factory must only be asked for the one class its lambda builds.
     */
    private fun factory(create: () -> ViewModel) = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = create() as T
    }

    /**
     * Called inside each lambda, so the context stays held by the factory until create runs.
     */
    private fun database(context: Context) = AppDatabase.getInstance(context)

    fun provideBookmarkViewModelFactory(context: Context): ViewModelProvider.Factory =
        factory { BookmarkViewModel(BookmarkRepo.getInstance(database(context).bookmarkDao())) }

    fun provideHistoryViewModelFactory(context: Context): ViewModelProvider.Factory =
        factory { HistoryViewModel(HistoryRepo.getInstance(database(context).historyDao())) }

    fun provideDownloadsViewModelFactory(context: Context): ViewModelProvider.Factory =
        factory { DownloadsViewModel(DownloadsRepo.getInstance(database(context).downloadsDao())) }

    fun provideSettingViewModelFactory(context: Context): ViewModelProvider.Factory =
        factory { SettingViewModel(SettingRepo.getInstance(database(context).settingDao())) }

    fun provideShowAllTabsViewModelFactory(context: Context): ViewModelProvider.Factory =
        factory { ShowAllTabsViewModel(TabsRepo.getInstance(database(context).tabsDao())) }
}
