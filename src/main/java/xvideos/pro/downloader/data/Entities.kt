/*
 * Room entities for the five tables. The four list tables use nullable Int ids with autoGenerate,
 * so a null id lets SQLite assign the next one on insert; the settings table has a fixed key.
 */
package xvideos.pro.downloader.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "downloads")
data class Downloads(
    @PrimaryKey(autoGenerate = true) var id: Int?,
    var downloadLocation: String?,
    var downloadFrom: String?,
    var downloadId: String?
)

/**
 * The data class equals compares ByteArray icons by reference, so two bookmarks holding equal
 * bytes in different arrays are unequal.
 */
@Entity(tableName = "bookmark")
data class Bookmark(
    @PrimaryKey(autoGenerate = true) var id: Int?,
    var icon: ByteArray?,
    var title: String?,
    var siteUrl: String?
)

/**
 * visitTime is in epoch milliseconds; HistoryRepo.insert fills it in when it is null.
 */
@Entity(tableName = "history")
data class History(
    @PrimaryKey(autoGenerate = true) var id: Int?,
    var icon: ByteArray?,
    var title: String?,
    var siteUrl: String?,
    var visitTime: Long?
)

@Entity(tableName = "tabs")
data class Tabs(
    @PrimaryKey(autoGenerate = true) var id: Int?,
    var icon: ByteArray?,
    var title: String?,
    var siteUrl: String?
)

/**
 * The one settings row (id 1), created with these defaults on first use.
 */
@Entity(tableName = "setting")
data class Setting(
    @PrimaryKey var id: Int = 1,
    var blockAds: Boolean? = false,
    var downloadOverWifi: Boolean? = false,
    var savePassword: Boolean? = true,
    var incognitoOn: Boolean? = false,
    var searchEngine: String? = "Google",
    var homePage: String? = "Bookmarks",
    var selectedLanguage: String? = "English",
    var languageCode: String? = "en",
    var downloadLocation: String? = null
) {
    /**
     * These take a non-null Boolean, unlike the setters of the nullable properties.
     */
    fun setBlockAds(value: Boolean) { blockAds = value }
    fun setDownloadOverWifi(value: Boolean) { downloadOverWifi = value }
    fun setSavePassword(value: Boolean) { savePassword = value }
    fun setIncognitoOn(value: Boolean) { incognitoOn = value }
}
