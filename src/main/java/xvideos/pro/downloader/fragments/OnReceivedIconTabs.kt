package xvideos.pro.downloader.fragments

internal suspend fun HomeFragment.updateTabsOnReceivedIcon() {
    // Any failure, including a null currentTab on insert, is ignored.
    try {
        // No existing row was updated, so store the tab as a new one
        if (tabsRepo.updateTabData(currentTab) == 0) {
            tabsRepo.insert(currentTab!!)
        }
    } catch (e: Exception) {
    }
}
