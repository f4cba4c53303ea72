/*
 * Saves the non-null setting through settingRepo in a GlobalScope coroutine running on
 * Dispatchers.IO.
 */
package xvideos.pro.downloader.fragments

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun HomeFragment.updateSettingFromClickOnIo(){
    GlobalScope.launch(Dispatchers.IO) { settingRepo.update(setting!!) }
}
