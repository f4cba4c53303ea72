/*
 * Drives MainActivity's Downloads tab under Robolectric and checks four things: which pager page
 * lists each file, how a source link reopens the browser, and how single and selection deletes
 * remove the file, its database row and any running Pump download. Each test first writes files
 * into the app's files directory and inserts matching downloads rows through file and record, and
 * only then calls openDownloads. page switches the ViewPager and picks that page's RecyclerView by
 * adapter class. names waits for the expected row count before reading the labels. Storage
 * permission is granted up front in some tests and handed in later through
 * onRequestPermissionsResult in others.
 */
package xvideos.pro.downloader

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.huxq17.download.Pump
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xvideos.pro.downloader.adapters.DownloadedOthersAdapter
import xvideos.pro.downloader.adapters.DownloadedPhotosAdapter
import xvideos.pro.downloader.adapters.DownloadedVideoAdapter
import xvideos.pro.downloader.data.Downloads

/** The Downloads screen sorts files by type and deletes them one by one or as a selection. */
@RunWith(RobolectricTestRunner::class)
class DownloadsScreenTest : AppTest() {
    /**
     * Set by openDownloads; being lateinit, any helper that reads it earlier throws.
     */
    private lateinit var main: MainActivity

    /**
     * Each file holds its own name as content, so it exists on disk and is not empty.
     */
    private fun file(name: String) = File(app.filesDir, name).apply { writeText(name) }

    /**
     * Gives each row a null id, a source URL built from the file name and the task id "id-" plus
     * the name. For clip.mp4 that is "id-clip.mp4", which the single-delete test reuses as its
     * Pump download id. runBlocking makes the inserts finish before the test goes on.
     */
    private fun record(vararg files: File) = runBlocking {
        files.forEach { database.downloadsDao().insert(Downloads(null, it.path, "https://from.example/${it.name}", "id-${it.name}")) }
    }

    private fun openDownloads() {
        main = startMain().get()
        main.navigateTo(R.id.navigation_download)
        // Running the main looper's queued work lets the fragment switch complete before anything
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The pager can hold several page views at once, and Photos and Others both use the
     * recyclerPhotos id, so the adapter class decides which list is returned; first throws if no
     * child matches.
     */
    private fun page(position: Int, listId: Int, adapter: Class<*>): RecyclerView {
        main.findViewById<ViewPager>(R.id.viewPagerVideoPhotos).currentItem = position
        shadowOf(Looper.getMainLooper()).idle()
        return main.findViewById<ViewPager>(R.id.viewPagerVideoPhotos).let { pager ->
            (0 until pager.childCount).mapNotNull { pager.getChildAt(it).findViewById<RecyclerView>(listId) }
                .first { adapter.isInstance(it.adapter) }
        }
    }

    private fun names(list: RecyclerView, count: Int): List<String> {
        // Waits for the exact count, so a list still filling in, or one with extra rows, fails
        // here with the given message.
        waitFor("$count files are listed") { list.adapter?.itemCount == count }
        return (0 until count).map { list.row(it).findViewById<TextView>(R.id.lblFileName).text.toString() }
    }

    /**
     * The header label, which reads "N selected" while a selection is in progress.
     */
    private fun title() = main.findViewById<TextView>(R.id.lblTitle).text.toString()

    @Test
    fun filesLandOnTheirPageAndASourceLinkOpensItsPage() {
        // Lists stay empty until the permission is granted, as the selection test shows, so it is
        // granted before the tab opens.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        record(file("clip.mp4"), file("movie.MKV"), file("pic.jpg"), file("notes.pdf"), file("song.mp3"))
        openDownloads()
        // Videos are matched regardless of letter case: movie.MKV lands beside clip.mp4, in
        // insertion order.
        assertEquals(listOf("clip.mp4", "movie.MKV"), names(page(0, R.id.recyclerVideos, DownloadedVideoAdapter::class.java), 2))
        assertEquals(listOf("pic.jpg"), names(page(1, R.id.recyclerPhotos, DownloadedPhotosAdapter::class.java), 1))
        // Others reuses the recyclerPhotos id, so only DownloadedOthersAdapter tells it apart from
        // the Photos page.
        val others = page(2, R.id.recyclerPhotos, DownloadedOthersAdapter::class.java)
        assertEquals(listOf("notes.pdf", "song.mp3"), names(others, 2))

        // Row 1 is song.mp3, per the order asserted just above.
        others.row(1).findViewById<View>(R.id.lblDownloadFrom).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.homeFragment.isVisible)
        // The stored source URL for song.mp3 is what the browser's WebView loads after the click.
        assertEquals("https://from.example/song.mp3", shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun oneItemIsDeletedWithItsRowAndPumpTask() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val clip = file("clip.mp4")
        record(clip, file("other.mp4"))
        // 100,000 bytes throttled to 1,000 per second takes about 100 seconds, so the download is
        // still running when the row is deleted.
        server.enqueue(MockResponse().setBody("x".repeat(100_000)).throttleBody(1000, 1, TimeUnit.SECONDS))
        // Starts non-null so the later wait passes only once the download's callback has delivered
        // null.
        var task: File? = File("")
        // The id equals clip.mp4's task id from record, which links this download to the row being
        // deleted.
        Pump.download("id-clip.mp4", server.url("/clip.mp4").toString(), File(app.filesDir, "partial")) { task = it }
        openDownloads()
        val videos = page(0, R.id.recyclerVideos, DownloadedVideoAdapter::class.java)
        // Waiting for both rows makes sure row 0 exists before it is clicked.
        names(videos, 2)
        videos.row(0).findViewById<View>(R.id.imgDeleteItem).performClick()
        // Only other.mp4's path may remain, so the wrong row being deleted also fails here.
        waitFor("the row is deleted") { database.downloadsDao().getDownloads().valueNow().map { it.downloadLocation } == listOf(File(app.filesDir, "other.mp4").path) }
        assertFalse(clip.exists())
        waitFor("the Pump task is cancelled") { task == null }
        // The same RecyclerView shrinks to one row without reopening the tab.
        assertEquals(listOf("other.mp4"), names(videos, 1))
    }

    @Test
    fun aHintBeforeTheViewAndADismissedPermissionPromptAreTakenQuietly() {
        // Sets the visibility hint on a fragment that has no view yet; the test only needs this
        // not to throw.
        xvideos.pro.downloader.fragments.DownloadFragment().userVisibleHint = true
        openDownloads()
        // Videos, swiped away to Others and back, asks for the permission once more.
        page(1, R.id.recyclerPhotos, DownloadedPhotosAdapter::class.java)
        // Advancing one second of looper time lets delayed work from the swipe run before the next
        // page is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        page(2, R.id.recyclerPhotos, DownloadedOthersAdapter::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val videos = page(0, R.id.recyclerVideos, DownloadedVideoAdapter::class.java)
        // Empty permission and result arrays, as when the prompt is dismissed; with nothing
        // granted, Videos stays empty.
        main.onRequestPermissionsResult(101, emptyArray(), IntArray(0))
        assertEquals(0, videos.adapter!!.itemCount)
    }

    @Test
    fun deleteButtonSelectAllAndConfirmDeleteTheSelection() {
        // png, gif and jpeg all count as photos. No permission is granted here, unlike the other
        // listing tests.
        record(file("a.png"), file("b.gif"), file("c.jpeg"))
        openDownloads()
        val photos = page(1, R.id.recyclerPhotos, DownloadedPhotosAdapter::class.java)
        assertEquals(0, photos.adapter!!.itemCount)
        // Granting through the result callback fills the already-open list without reopening the
        // tab.
        main.onRequestPermissionsResult(101, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        names(photos, 3)

        // With nothing selected, the delete button enters selection mode instead of deleting.
        main.findViewById<View>(R.id.imgDelete).performClick()
        assertEquals("0 selected", title())
        photos.row(2).findViewById<View>(R.id.checkboxSelect).performClick()
        assertEquals("1 selected", title())
        // Select-all counts every row once, so the row already checked gives 3 rather than 4.
        main.findViewById<View>(R.id.checkboxAll).performClick()
        assertEquals("3 selected", title())
        // Unchecking row 0 after select-all leaves b.gif and c.jpeg, so a.png is the file that
        // must survive.
        photos.row(0).findViewById<View>(R.id.checkboxSelect).performClick()
        assertEquals("2 selected", title())

        // With a selection, the same button now asks for confirmation through an AlertDialog.
        main.findViewById<View>(R.id.imgDelete).performClick()
        val dialog = latestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits until a.png is the only row left in the database.
        waitFor("the selection is deleted") { database.downloadsDao().getDownloads().valueNow().map { File(it.downloadLocation!!).name } == listOf("a.png") }
        assertFalse(File(app.filesDir, "b.gif").exists() || File(app.filesDir, "c.jpeg").exists())
        // Once the delete finishes, selection mode ends: the title returns to the plain label and
        // select-all is hidden.
        assertEquals(app.getString(R.string.downloaded), title())
        assertEquals(View.GONE, main.findViewById<View>(R.id.checkboxAll).visibility)
    }
}
