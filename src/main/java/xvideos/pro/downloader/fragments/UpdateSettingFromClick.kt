/*
 * Saves the non-null setting through settingRepo in a detached GlobalScope coroutine.
 */
package xvideos.pro.downloader.fragments

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun HomeFragment.updateSettingFromClick(){
    GlobalScope.launch { settingRepo.update(setting!!) }
}
