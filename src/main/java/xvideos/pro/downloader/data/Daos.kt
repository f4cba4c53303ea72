/*
 * Room query interfaces for the five tables. List reads return LiveData that emits again after
 * writes to the table, and writes are suspend functions for coroutines.
 */
package xvideos.pro.downloader.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface DownloadsDao {
    @Query("SELECT * FROM downloads ORDER BY id")
    fun getDownloads(): LiveData<List<Downloads>>

    @Insert
    suspend fun insert(downloads: Downloads): Long

    /**
     * Removes every row whose location matches, which may be zero rows or several.
     */
    @Query("DELETE FROM downloads WHERE downloadLocation = :downloadLocation")
    suspend fun deleteDownload(downloadLocation: String)
}

@Dao
interface HistoryDao {
    /**
     * Newest visit first; when times are equal, the later insert comes first.
     */
    @Query("SELECT * FROM history ORDER BY visitTime DESC, id DESC")
    fun getHistory(): LiveData<List<History>>

    @Insert
    suspend fun insert(history: History): Long

    @Query("DELETE FROM history")
    suspend fun deleteFullHistory()
}

@Dao
interface BookmarkDao {
    @Query("SELECT * FROM bookmark ORDER BY id")
    fun getBookmarks(): LiveData<List<Bookmark>>

    @Insert
    suspend fun insert(bookmark: Bookmark): Long

    /**
     * An empty list deletes nothing, and a null in the list matches no row, because SQL IN never
     * matches NULL.
     */
    @Query("DELETE FROM bookmark WHERE siteUrl IN (:siteUrls)")
    suspend fun deleteBySiteUrl(siteUrls: List<String?>)
}

@Dao
interface TabsDao {
    @Query("SELECT * FROM tabs ORDER BY id")
    fun getTabs(): LiveData<List<Tabs>>

    @Insert
    suspend fun insert(tabs: Tabs): Long

    @Update
    suspend fun update(tabs: Tabs): Int

    @Delete
    suspend fun delete(tabs: Tabs): Int
}

@Dao
interface SettingDao {
    /**
     * Both queries read only row 1, the row that AppDatabase creates.
     */
    @Query("SELECT * FROM setting WHERE id = 1")
    fun getSetting(): LiveData<Setting>

    @Query("SELECT * FROM setting WHERE id = 1")
    suspend fun get(): Setting

    @Update
    suspend fun update(setting: Setting)
}
