/*
 * Opens MainActivity's Settings screen and checks that every switch, choice dialog, folder chooser
 * and action row reaches the stored Setting row, the browser or a started intent. openSettings
 * starts MainActivity, switches to Settings and waits until the search-engine label has text,
 * which is taken as the sign the settings have loaded. click and choose idle the main looper after
 * each action so posted work runs. Stored values are awaited through stored rather than read right
 * after a click. The activity controller is kept so a test can tear the activity down and reopen
 * it.
 */
package xvideos.pro.downloader

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import xvideos.pro.downloader.data.AppDatabase
import xvideos.pro.downloader.data.History
import xvideos.pro.downloader.data.Setting

/** Every settings row and switch, through MainActivity's Settings item. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {
    private lateinit var main: MainActivity
    /**
     * Held so the first test can drive pause, stop and destroy before reopening.
     */
    private lateinit var controller: ActivityController<MainActivity>

    private fun openSettings() {
        controller = startMain()
        main = controller.get()
        main.navigateTo(R.id.navigation_setting)
        waitFor("the settings show") { main.findViewById<TextView>(R.id.lblSearchEngine)?.text?.isNotEmpty() == true }
    }

    private fun click(id: Int) {
        main.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun stored(): Setting = database.settingDao().getSetting().valueNow()

    /**
     * Checking the row's text first makes a reordered list fail here instead of quietly storing
     * another value.
     */
    private fun choose(row: Int, name: String) {
        val list: ListView = (latestDialog() as AlertDialog).listView
        assertEquals(name, list.adapter.getItem(row))
        list.performItemClick(list.adapter.getView(row, null, list), row, row.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A non-null intercepted response means the WebView client serves the request itself, which is
     * how blocking shows; null lets the load go ahead.
     */
    private fun blocks(url: String): Boolean {
        val webView = main.homeFragment.webView
        return shadowOf(webView).webViewClient.shouldInterceptRequest(webView, resourceRequest(url)) != null
    }

    @Test
    fun switchesAreStoredShownAgainAndActInTheBrowser() {
        openSettings()
        // Ads are not blocked until the switch is turned on.
        assertFalse(blocks("https://ad.doubleclick.net/x"))
        click(R.id.switchBlockAds)
        // Each click flips one switch. The stored values show block ads and Wi-Fi only start off
        // while saving passwords starts on.
        waitFor("block ads is stored") { stored().blockAds == true }
        click(R.id.switchSavePassword)
        waitFor("save passwords is stored") { stored().savePassword == false }
        click(R.id.switchDownloadWifi)
        // All three are checked together, so a later save overwriting an earlier switch would fail
        // here.
        waitFor("the switches are stored") { stored().let { it.blockAds == true && it.savePassword == false && it.downloadOverWifi == true } }
        assertTrue(blocks("https://ad.doubleclick.net/x"))
        assertFalse(blocks("https://news.example/"))
        // Turning off saving passwords also turns off form-data saving in the home WebView.
        assertFalse(main.homeFragment.webView.settings.saveFormData)

        // Destroying the activity and closing AppDatabase before reopening shows the switches come
        // back from the stored row.
        controller.pause().stop().destroy()
        AppDatabase.close()
        openSettings()
        assertTrue(main.findViewById<CompoundButton>(R.id.switchBlockAds).isChecked)
        assertFalse(main.findViewById<CompoundButton>(R.id.switchSavePassword).isChecked)
        assertTrue(main.findViewById<CompoundButton>(R.id.switchDownloadWifi).isChecked)
        // Incognito was never touched, so it must still be off.
        assertFalse(main.findViewById<CompoundButton>(R.id.switchIncognitoOn).isChecked)
    }

    @Test
    fun dialogsAndTheFolderChooserStoreTheirChoice() {
        openSettings()
        click(R.id.linearSearchEngine)
        // Row 1 of each dialog is the second choice; a changed order fails in choose.
        choose(1, "Bing")
        waitFor("the search engine is stored") { stored().searchEngine == "Bing" }
        click(R.id.linearHomepage)
        choose(1, "Google")
        waitFor("the home page is stored") { stored().homePage == "Google" }
        click(R.id.linearLanguage)
        choose(1, "Hindi")
        waitFor("the choices are stored") {
            // Choosing Hindi also stores the language code hi.
            stored().let { it.searchEngine == "Bing" && it.homePage == "Google" && it.selectedLanguage == "Hindi" && it.languageCode == "hi" }
        }
        waitFor("the labels show them") { main.findViewById<TextView>(R.id.lblSearchEngine).text == "Bing" }
        // The language choice also changes the process-wide default Locale, not just the stored
        // row.
        assertEquals("hi", java.util.Locale.getDefault().language)

        // The folder must exist under external storage to appear in the chooser's list.
        val movies = File(Environment.getExternalStorageDirectory(), "Movies").apply { mkdirs() }
        click(R.id.relDownloadLocation)
        // nextStartedActivity removes the intent it returns, so each later check sees only the
        // newest start.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(DownloadPathChooserActivity::class.java.name, intent.component!!.className)
        val chooser = Robolectric.buildActivity(DownloadPathChooserActivity::class.java, intent).setup().get()
        val folders = chooser.findViewById<ListView>(R.id.listFolders)
        val row = (0 until folders.adapter.count).first { folders.adapter.getItem(it) == "Movies" }
        // A null view is enough for the list's item click here.
        folders.performItemClick(null, row, row.toLong())
        chooser.findViewById<Button>(R.id.btnChoose).performClick()
        // The chosen folder is stored as Movies' full path, and choosing finishes the chooser.
        waitFor("the folder is stored") { stored().downloadLocation == movies.path }
        assertTrue(chooser.isFinishing)
    }

    @Test
    fun backBeforeTheSettingsLoadGoesBack() {
        main = startMain().get()
        // No wait for the settings to load, so back is pressed while they may still be loading.
        main.navigateTo(R.id.navigation_setting)
        click(R.id.imgBack)
        assertTrue(main.homeFragment.isVisible)
    }

    @Test
    fun rowsClearHistoryAndCacheAndSendTheirIntents() {
        openSettings()
        // Insert a history row first so that clearing has something to remove.
        runBlocking { database.historyDao().insert(History(null, null, "Old", "https://old.example/", 1L)) }
        click(R.id.lblClearHistory)
        waitFor("history is empty") { database.historyDao().getHistory().valueNow().isEmpty() }
        // The history toast is awaited, while the cache toast below is read right after its click.
        waitFor("a toast says so") { ShadowToast.getTextOfLatestToast() == "Browser history cleared." }
        File(app.cacheDir, "page.cache").writeText("x")
        click(R.id.lblClearCache)
        assertEquals("Caches successfully deleted.", ShadowToast.getTextOfLatestToast())

        click(R.id.lblHowToUse)
        assertEquals(IntroActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        click(R.id.lblRateOurApp)
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).nextStartedActivity.action)
        click(R.id.lblShareApp)
        // Sharing starts a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        click(R.id.lblFeedback)
        assertNotNull(shadowOf(main).nextStartedActivity)

        // The privacy policy opens in the app's own browser tab. No activity is started, which the
        // null nextStartedActivity check at the end confirms.
        click(R.id.lblPrivacyPolicy)
        assertTrue(main.homeFragment.isVisible)
        assertEquals("https://app-maker.example/video-downloader-pro-privacy-policy/",
            shadowOf(main.homeFragment.webView).lastLoadedUrl)
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
