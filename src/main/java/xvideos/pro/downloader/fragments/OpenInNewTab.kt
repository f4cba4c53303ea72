/*
 * Drops the cached tabList, sets isLastIdSelected, then suspends while inserting the tab.
 */
package xvideos.pro.downloader.fragments

import xvideos.pro.downloader.data.Tabs

suspend fun HomeFragment.openInNewTab(tab:Tabs){
    tabList=null
    isLastIdSelected=true
    tabsRepo.insert(tab)
}
