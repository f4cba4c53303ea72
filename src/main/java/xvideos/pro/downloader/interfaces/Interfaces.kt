/*
 * Declares a Retrofit call that fetches any absolute address as a raw body. The rest are
 * single-method callbacks through which adapters and dialogs report clicks, selections and tab
 * choices back to their screens.
 */
package xvideos.pro.downloader.interfaces

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Url
import xvideos.pro.downloader.data.Tabs

interface ApiInterface {
    @GET
    fun get(@Url url: String): Call<ResponseBody>
}

interface OnAdapterItemClick {
    fun onClick(position: Int)
}

interface OnItemCheckedListener {
    fun onCheckBoxClick()
}

interface OnDeleteOperationSelect {
    fun onDeleteButtonClick()
    fun onAllSelect(isChecked: Boolean)
}

interface OnHistoryBookmarkSelect {
    fun onSelect(siteUrl: String)
}

interface OnNeedToChangeFragment {
    fun changeFragment()
}

interface OnTabSelectionListener {
    fun onTabSelect(tabs: Tabs?)
}
