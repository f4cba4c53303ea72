/*
 * Starts the app as its launcher does: SplashActivity first, then Intro or the how-to screen, then
 * MainActivity. Each screen is printed along the way. splashOpens advances two seconds of
 * main-looper time and returns the intent the splash started. The first launch opens Intro and
 * sets the firstTime preference, so a second launch opens HowToUseDownloadActivity. On launch the
 * splash also deletes download rows whose file is gone and cancels their Pump task. The second
 * test walks Intro's three pages, the how-to start button, and every bottom-navigation screen of
 * MainActivity.
 */
package xvideos.pro.downloader

import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import com.huxq17.download.Pump
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xvideos.pro.downloader.data.Downloads
import xvideos.pro.downloader.fragments.BookmarkFragment
import xvideos.pro.downloader.fragments.DownloadFragment
import xvideos.pro.downloader.fragments.HistoryFragment
import xvideos.pro.downloader.fragments.SettingFragment

/**
 * The app from its launcher, as a user starts it. Its output shows what each screen shows, so it
 * is also the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    private fun splashOpens(): Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        splash.printScreen()
        // The splash starts its next screen only after a delay; two seconds of looper time lets
        // that run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun splashPrunesMissingFilesThenOpensIntroOnceThenHowToUse() {
        val kept = File(app.filesDir, "kept.mp4").apply { writeText("video") }
        // 100,000 bytes at 1,000 per second keeps this download running while the splash checks
        // its rows.
        server.enqueue(MockResponse().setBody("x".repeat(100_000)).throttleBody(1000, 1, java.util.concurrent.TimeUnit.SECONDS))
        // Starts non-null so the wait below passes only when the download's callback delivers
        // null.
        var cancelled: File? = File("")
        // "gone-task" is also the task id of the row whose file does not exist, which ties this
        // download to the pruned row.
        Pump.download("gone-task", server.url("/slow.mp4").toString(), File(app.filesDir, "gone.mp4")) { cancelled = it }
        runBlocking {
            database.downloadsDao().insert(Downloads(null, kept.path, "https://a.example/", "kept-task"))
            // The path with ".missing" appended never exists, so this row is pruned while
            // kept.mp4's row stays.
            database.downloadsDao().insert(Downloads(null, File(app.filesDir, "gone.mp4").path + ".missing", "https://b.example/", "gone-task"))
        }

        assertEquals(IntroActivity::class.java.name, splashOpens().component!!.className)
        waitFor("the missing file's row is deleted") {
            database.downloadsDao().getDownloads().valueNow().map { it.downloadLocation } == listOf(kept.path)
        }
        waitFor("its Pump task is cancelled") { cancelled == null }
        // The first launch stores firstTime as true, which is why the second launch skips Intro.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("firstTime", false))
        assertEquals(HowToUseDownloadActivity::class.java.name, splashOpens().component!!.className)
    }

    @Test
    fun introPagesLeadToMainActivityWhoseScreensAllOpen() {
        // Runs the splash once first, as at a real start, before Intro is built on its own.
        splashOpens()
        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        val pager = intro.findViewById<ViewPager>(R.id.viewPagerIntro)
        assertEquals(3, pager.adapter!!.count)
        // Three pages and three Next presses: the last press starts MainActivity and finishes
        // Intro.
        repeat(3) {
            intro.printScreen()
            intro.findViewById<Button>(R.id.btnNext).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(MainActivity::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)
        assertTrue(intro.isFinishing)

        val howTo = Robolectric.buildActivity(HowToUseDownloadActivity::class.java).setup().get()
        howTo.printScreen()
        howTo.findViewById<Button>(R.id.btnStart).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(howTo).nextStartedActivity.component!!.className)

        val main = startMain().get()
        main.printScreen()
        val screens = mapOf(
            R.id.navigation_bookmark to BookmarkFragment::class.java,
            R.id.navigation_history to HistoryFragment::class.java,
            R.id.navigation_download to DownloadFragment::class.java,
            R.id.navigation_setting to SettingFragment::class.java
        )
        // For each item, after the looper runs, the fragment manager must hold a fragment of the
        // matching class.
        for ((itemId, screen) in screens) {
            main.navigateTo(itemId)
            shadowOf(Looper.getMainLooper()).idle()
            assertNotNull(main.supportFragmentManager.fragments.firstOrNull { screen.isInstance(it) })
            main.printScreen()
        }
    }
}
