/*
 * Saves the current tab's icon, title and URL as a history entry unless incognito is on or the tab
 * is a URL-less Homepage.
 */
package xvideos.pro.downloader.fragments

import xvideos.pro.downloader.data.History
import xvideos.pro.downloader.data.HistoryRepo

internal suspend fun HomeFragment.saveIconHistory(history: HistoryRepo) {
    if (setting?.incognitoOn!!)
        return

    // Tabs with other titles are saved even when siteUrl is null.
    if (currentTab?.title == "Homepage")
        if (currentTab?.siteUrl == null)
            return

    val historyData = History(
        null,
        currentTab?.icon,
        currentTab?.title,
        currentTab?.siteUrl,
        null
    )
    history.insert(historyData)
}
