package xvideos.pro.downloader.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [Downloads::class, Bookmark::class, History::class, Tabs::class, Setting::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun downloadsDao(): DownloadsDao
    abstract fun historyDao(): HistoryDao
    abstract fun bookmarkDao(): BookmarkDao
    abstract fun tabsDao(): TabsDao
    abstract fun settingDao(): SettingDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "downloader.db")
                    .build().also { instance = it }
            }

        /** Closes the database; the next getInstance opens it again (a new process, or a test, starts clean). */
        fun close() = synchronized(this) {
            instance?.close()
            instance = null
        }
    }
}
