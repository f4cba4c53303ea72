/*
 * Robolectric tests of the download flow against a MockWebServer that serves the download API, an
 * HLS playlist and the media files. A page is opened, the video the fragment finds is checked, a
 * quality is picked in the dialog, and the file or its joined segments is expected in a Downloads
 * row. Unlisted paths get 404, and one segment can be throttled so a download stays in progress
 * while the queue is edited.
 */
package xvideos.pro.downloader

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import xvideos.pro.downloader.adapters.DownloadResolutionAdapterSimple
import xvideos.pro.downloader.data.SettingRepo
import xvideos.pro.downloader.downloadinghelper.M3U8DownloadHelper
import xvideos.pro.downloader.model.DownloadVideoData
import xvideos.pro.downloader.model.VideoResolution

/** A supported page's video is found, its quality chosen and downloaded into Downloads. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest : AppTest() {
    /**
     * Segment bodies by path. The low variant's joined file must read AAAABBBB.
     */
    private val segments = mapOf("/hls/low/seg0.ts" to "AAAA", "/hls/low/seg1.ts" to "BBBB", "/hls/high/seg0.ts" to "CCCC")

    /** The download API, an HLS master with two variants, and the files, all on loopback. */
    private fun serve(slowSegment: String? = null) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath
                return when {
                    // Two qualities in one JSON object. Only big.mp4 is served, and small.mp4 gets
                    // 404, so choosing row 1 is the choice that can succeed.
                    path == "/DL/dd.php" -> MockResponse().setBody(
                        """[{"Video_1_Url":"${server.url("/files/small.mp4")}","Video_1_WH":"640x360",""" +
                            """"Video_2_Url":"${server.url("/files/big.mp4")}","Video_2_WH":"1280x720",""" +
                            """"Video_Title":"Cat video","Video_Image":"thumb.jpg"}]"""
                    )
                    path == "/files/big.mp4" -> MockResponse().setBody("big video bytes")
                    // The master lists 1280x720 first, yet the test expects heights 360 then 720,
                    // so variants end up smallest first.
                    path == "/hls/master.m3u8" -> MockResponse().setBody(
                        "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1,RESOLUTION=1280x720\nhigh/index.m3u8\n" +
                            "#EXT-X-STREAM-INF:BANDWIDTH=1,RESOLUTION=640x360\nlow/index.m3u8\n"
                    )
                    path == "/hls/low/index.m3u8" -> MockResponse().setBody("#EXTM3U\n#EXTINF:4,\nseg0.ts\n#EXTINF:4,\nseg1.ts\n")
                    path == "/hls/high/index.m3u8" -> MockResponse().setBody("#EXTM3U\n#EXTINF:4,\nseg0.ts\n")
                    // Checked before the segment map, so the throttled body wins. 50,000 bytes at
                    // 1000 bytes a second keep that request open for about 50 seconds.
                    path == slowSegment -> MockResponse().setBody(Buffer().write(ByteArray(50_000)))
                        .throttleBody(1000, 1, java.util.concurrent.TimeUnit.SECONDS)
                    segments.containsKey(path) -> MockResponse().setBody(segments.getValue(path))
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
    }

    private lateinit var main: MainActivity

    private fun open(url: String) {
        // Action 0 is enough to start the load; idle then runs the main-thread work it posts.
        main.findViewById<EditText>(R.id.txtSiteUrl).apply { setText(url) }.onEditorAction(0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun requestPlaylist(url: String) {
        val home = main.homeFragment
        // Hands the address to the WebView client as if the page had requested it, which is how a
        // playlist gets noticed.
        shadowOf(home.webView).webViewClient.shouldInterceptRequest(home.webView, resourceRequest(url))
    }

    /** Taps the download button, picks the quality row and presses Download. */
    private fun chooseQuality(row: Int) {
        main.findViewById<View>(R.id.fabDownload).performClick()
        val dialog = latestDialog() as AlertDialog
        val list = dialog.window!!.decorView.find(ListView::class.java)!!
        // performItemClick needs a row view, so the adapter builds one for that index.
        list.performItemClick(list.adapter.getView(row, null, list), row, row.toLong())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun downloads() = database.downloadsDao().getDownloads().valueNow()

    @Test
    fun apiPageVideoIsFoundAndTheChosenQualityDownloaded() {
        serve()
        main = startMain().get()
        main.findViewById<View>(R.id.fabDownload).performClick()
        // Before any page is open, the download button only shows the no_video_found toast.
        assertEquals(app.getString(R.string.no_video_found), ShadowToast.getTextOfLatestToast())

        open("https://www.facebook.com/watch/?v=1")
        waitFor("the API answer is found") { main.homeFragment.vimeoVideo != null }
        assertEquals(listOf(360, 720), main.homeFragment.vimeoVideo!!.videoResolution!!.map { it.height })
        // The page's address reaches the API as the videourl query parameter.
        assertEquals("https://www.facebook.com/watch/?v=1", server.takeRequest().requestUrl!!.queryParameter("videourl"))

        chooseQuality(1)
        waitFor("the download is recorded") { downloads().isNotEmpty() }
        val row = downloads().single()
        assertEquals("big video bytes", File(row.downloadLocation!!).readText())
        // The file is named from the API's title plus .mp4 and holds exactly the served bytes.
        assertTrue(row.downloadLocation!!.endsWith("Cat video.mp4"))
        assertEquals("https://www.facebook.com/watch/?v=1", row.downloadFrom)

        open("https://www.example.com/")
        // Moving to a page without a supported video clears the video that was found before.
        assertNull(main.homeFragment.vimeoVideo)

        // A quality whose link is no address still shows its row.
        val unusable = DownloadVideoData("T", listOf(VideoResolution("no address")), 0, null, ".mp4")
        assertNotNull(DownloadResolutionAdapterSimple(unusable, main).getView(0, null, ListView(main)))
    }

    @Test
    fun wifiOnlyStopsADownloadOffWifi() {
        serve()
        main = startMain().get()
        // With downloadOverWifi on, the test's network does not count as Wi-Fi, so the download is
        // refused with a toast.
        runBlocking { SettingRepo(database.settingDao()).update(main.homeFragment.setting!!.copy(downloadOverWifi = true)) }
        waitFor("the setting reaches the browser") { main.homeFragment.setting?.downloadOverWifi == true }
        open("https://vimeo.com/1")
        waitFor("the video is found") { main.homeFragment.vimeoVideo != null }
        chooseQuality(0)
        assertEquals(app.getString(R.string.wifi_only), ShadowToast.getTextOfLatestToast())
        // Leaves a background download time to be recorded, so the empty check shows that none
        // started.
        Thread.sleep(300)
        assertTrue(downloads().isEmpty())
    }

    @Test
    fun hlsPlaylistIsDownloadedSegmentBySegmentAndTheCurrentOneCanBeCancelled() {
        serve(slowSegment = "/hls/high/seg0.ts")
        main = startMain().get()
        open("https://www.vox.com/videos/1")
        requestPlaylist(server.url("/hls/master.m3u8").toString())
        waitFor("the playlist is read") { main.homeFragment.m3U8VideoDetails != null }
        assertEquals(listOf(360, 720), main.homeFragment.m3U8VideoDetails!!.videoResolutionAndTsFile!!.map { it.height })

        // Three choices queue three downloads. The 720 one starts first and stalls on the
        // throttled segment, while the two 360 ones wait.
        chooseQuality(1)
        chooseQuality(0)
        chooseQuality(0)
        val helper = M3U8DownloadHelper.getInstance(app)
        waitFor("three downloads are queued") { helper.m3u8VideoDetailsList.size == 3 }
        val current = helper.m3u8VideoDetails

        main.findViewById<View>(R.id.lblInProgress).performClick()
        val list = latestDialog().window!!.decorView.find(RecyclerView::class.java)!!
        // Rows follow queue order: row 0 is the running download, and later rows are queued.
        assertEquals(app.getString(R.string.queued), list.row(1).findViewById<android.widget.TextView>(R.id.lblProgress).text)
        // Cancelling asks for confirmation first. It then removes only that queued entry and
        // leaves the running download unchanged.
        list.row(2).findViewById<View>(R.id.btnCancel).performClick()
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("a queued row goes alone", 2, helper.m3u8VideoDetailsList.size)
        assertSame(current, helper.m3u8VideoDetails)
        // Cancelling row 0 stops the stalled download, so the remaining queued 360 download starts
        // and finishes.
        list.row(0).findViewById<View>(R.id.btnCancel).performClick()
        (latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitFor("the next download finishes") { downloads().size == 1 && helper.m3u8VideoDetailsList.isEmpty() }
        val row = downloads().single()
        // The low variant's two segments are joined in playlist order.
        assertEquals("AAAABBBB", File(row.downloadLocation!!).readText())
        assertEquals("https://www.vox.com/videos/1", row.downloadFrom)
        assertFalse(server.requestCount == 0)
    }
}
