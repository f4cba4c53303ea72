/*
 * Stores and reads ints in the private "downloader" preferences file; apply writes in the
 * background, and a missing key reads as -1.
 */
package xvideos.pro.downloader.helpers

import android.content.Context
import xvideos.pro.downloader.App

class SharedPrefHelper(context: Context = App.instance) {
    private val preferences = context.getSharedPreferences("downloader", Context.MODE_PRIVATE)

    fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    fun getInt(key: String): Int = preferences.getInt(key, -1)
}
