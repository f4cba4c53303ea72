/*
 * Declares the Room database of five tables and hands out one instance per process, built lazily
 * with double-checked locking on the companion. When the database file is first created, a
 * callback inserts the settings row, so SettingDao's queries for id 1 have a row to return. close
 * clears the instance under the same lock.
 */
package xvideos.pro.downloader.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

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

        /**
         * The volatile read skips the lock once the database is built, and the second check inside
         * the lock stops two threads from both building it. The application context keeps an
         * activity from being held by the database.
         */
        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "downloader.db")
                    .addCallback(createSettingRow)
                    .build().also { instance = it }
            }

        /** The one settings row, with its defaults, is there from the start. */
        private val createSettingRow = object : Callback() {
            // Runs only when the database file is first created, not on each open; the values come
            // from Setting's defaults, so changing a default there affects only databases created
            // afterwards.
            override fun onCreate(db: SupportSQLiteDatabase) {
                val setting = Setting()
                db.execSQL(
                    "INSERT INTO setting (id, blockAds, downloadOverWifi, savePassword, incognitoOn, searchEngine, homePage, " +
                        "selectedLanguage, languageCode) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    arrayOf(setting.id, setting.blockAds, setting.downloadOverWifi, setting.savePassword, setting.incognitoOn,
                        setting.searchEngine, setting.homePage, setting.selectedLanguage, setting.languageCode)
                )
            }
        }

        /** Closes the database; the next getInstance opens it again (a new process, or a test, starts clean). */
        fun close() = synchronized(this) {
            instance?.close()
            instance = null
        }
    }
}
