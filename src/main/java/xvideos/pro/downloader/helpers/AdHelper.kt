package xvideos.pro.downloader.helpers

import android.content.Context
import android.content.Intent
import xvideos.pro.downloader.MainActivity

/**
 * There is no ad network here: showing an ad shows nothing and goes straight on to the navigation
 * that follows it.
 */
class AdHelper {
    fun showAd(context: Context, intent: Intent?, mainActivity: MainActivity, itemId: Int) {
        intent?.let { context.startActivity(it) }
        mainActivity.navigateTo(itemId)
    }

    companion object {
        @JvmField
        val instance = AdHelper()

        fun getInstance(): AdHelper = instance
    }
}
