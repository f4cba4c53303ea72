/*
 * Hosts one HomeFragment plus at most one other screen. The HomeFragment is added under HOME_TAG
 * only on a fresh start, because the fragment manager restores it after recreation; the other
 * screen sits under OTHER_TAG. Selecting a bottom item removes the previous other screen, then
 * either shows the home fragment again or hides it and adds a new screen. A bookmark or history
 * pick sets HomeFragment's external link and switches to the home item. Back first leaves other
 * screens for home, then lets the browser go back, and closes only after that.
 */
package xvideos.pro.downloader

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.util.Locale
import xvideos.pro.downloader.data.AppDatabase
import xvideos.pro.downloader.data.SettingRepo
import xvideos.pro.downloader.fragments.BookmarkFragment
import xvideos.pro.downloader.fragments.DownloadFragment
import xvideos.pro.downloader.fragments.HistoryFragment
import xvideos.pro.downloader.fragments.HomeFragment
import xvideos.pro.downloader.fragments.SettingFragment
import xvideos.pro.downloader.fragments.VideoFragment
import xvideos.pro.downloader.interfaces.OnHistoryBookmarkSelect

/**
 * The bottom navigation: the browser, bookmarks, history, downloads and settings. The browser stays alive
 * while another screen shows; the others are made anew each time.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Receives the permission results forwarded by onRequestPermissionsResult; it stays null until
     * setOnRequestPermissionsResultCustom is called.
     */
    private var onRequestPermissionsResult: VideoFragment.OnRequestPermissionsResult? = null
    private val bottomNavigation by lazy { findViewById<BottomNavigationView>(R.id.bottomNavigation) }
    /**
     * Valid once onCreate has added or restored the home fragment; before that the cast of the
     * missing fragment throws.
     */
    val homeFragment: HomeFragment
        get() = supportFragmentManager.findFragmentByTag(HOME_TAG) as HomeFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        if (savedInstanceState == null) {
            // commitNow, so that homeFragment can be looked up right after.
            supportFragmentManager.beginTransaction().add(R.id.frameContainer, HomeFragment(), HOME_TAG).commitNow()
        }
        val openInBrowser = object : OnHistoryBookmarkSelect {
            override fun onSelect(siteUrl: String) {
                HomeFragment.setExternalLink(siteUrl)
                navigateTo(R.id.navigation_home)
            }
        }
        // Both screens share one callback that loads the address in the browser and switches to
        // it.
        BookmarkFragment.onHistoryBookmarkSelect = openInBrowser
        HistoryFragment.onHistoryBookmarkSelect = openInBrowser
        bottomNavigation.setOnNavigationItemSelectedListener { item ->
            showScreen(item.itemId)
            true
        }
        // Each settings change resets the default Locale to its languageCode, or to "en" when that
        // is null.
        SettingRepo.getInstance(AppDatabase.getInstance(this).settingDao()).getSetting().observe(this) { setting ->
            Locale.setDefault(Locale(setting.languageCode ?: "en"))
        }
    }

    /** Selects a bottom navigation item, which shows its screen. */
    fun navigateTo(itemId: Int) {
        bottomNavigation.selectedItemId = itemId
    }

    private fun showScreen(itemId: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        // Only one extra screen ever exists: the last one is dropped before a new one is added, so
        // going back to a screen always builds it fresh.
        supportFragmentManager.findFragmentByTag(OTHER_TAG)?.let { transaction.remove(it) }
        val screen: Fragment? = when (itemId) {
            R.id.navigation_bookmark -> BookmarkFragment()
            R.id.navigation_history -> HistoryFragment()
            R.id.navigation_download -> DownloadFragment()
            R.id.navigation_setting -> SettingFragment()
            else -> null
        }
        // Any item without its own screen, navigation_home included, just reveals the browser
        // again.
        if (screen == null) {
            transaction.show(homeFragment)
        } else {
            transaction.hide(homeFragment).add(R.id.frameContainer, screen, OTHER_TAG)
        }
        transaction.commitNow()
    }

    fun setOnRequestPermissionsResultCustom(onRequestPermissionsResult: VideoFragment.OnRequestPermissionsResult) {
        this.onRequestPermissionsResult = onRequestPermissionsResult
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult?.onResult(requestCode, permissions, grantResults)
    }

    override fun onBackPressed() {
        if (bottomNavigation.selectedItemId != R.id.navigation_home) {
            navigateTo(R.id.navigation_home)
        } else if (!homeFragment.goBack()) {
            super.onBackPressed()
        }
    }

    companion object {
        private const val HOME_TAG = "home"
        private const val OTHER_TAG = "screen"
    }
}
