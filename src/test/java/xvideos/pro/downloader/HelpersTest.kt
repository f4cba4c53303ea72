/*
 * Exercises the site helpers against a MockWebServer whose dispatcher is swapped per test. The
 * first test serves the download API, choosing each body by the page address the helper sends, and
 * checks what each helper makes of a good answer, a missing key, a webm-only stream, an empty
 * body, HTML and an unreachable API. The second serves HLS playlists and an HTML page by path, and
 * checks variant order, how segment URLs are resolved, and that no helper thread dies. answers
 * starts every page and then insists on exactly one callback per page. playlist waits for a single
 * callback.
 */
package xvideos.pro.downloader

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xvideos.pro.downloader.downloadinghelper.AajTakHelper
import xvideos.pro.downloader.downloadinghelper.AcFunDownloader
import xvideos.pro.downloader.downloadinghelper.CbsNewsHelper
import xvideos.pro.downloader.downloadinghelper.CnetHelper
import xvideos.pro.downloader.downloadinghelper.DailymotionHelper
import xvideos.pro.downloader.downloadinghelper.FacebookVideoHelper
import xvideos.pro.downloader.downloadinghelper.SlikeDownloader
import xvideos.pro.downloader.downloadinghelper.SoundCloudHelper
import xvideos.pro.downloader.downloadinghelper.TechCrunchDownloader
import xvideos.pro.downloader.downloadinghelper.VeohHelper
import xvideos.pro.downloader.downloadinghelper.VimeoHelper
import xvideos.pro.downloader.downloadinghelper.VoxHelper
import xvideos.pro.downloader.model.DownloadVideoData
import xvideos.pro.downloader.model.M3U8VideoDetails

/** The site helpers on answers, pages and playlists served from loopback. */
@RunWith(RobolectricTestRunner::class)
class HelpersTest : AppTest() {
    /** Answers the download API with the body that the page address names. */
    private fun serveApi(bodies: Map<String, String>) {
        // Replaces the server's queue for the rest of the test; a page missing from bodies makes
        // getValue throw.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // queryParameter decodes the value, so "good?a=1&b=2" matches only if the helper
                // percent-encodes the page address. Sent raw, the value would arrive as "good",
                // with a and b as separate parameters.
                val page = request.requestUrl!!.queryParameter("videourl")
                return MockResponse().setBody(bodies.getValue(page!!))
            }
        }
    }

    /** Every answer a helper gives for a page; each page must be answered exactly once. */
    private fun answers(start: (String, (DownloadVideoData?) -> Unit) -> Unit, vararg pages: String): List<DownloadVideoData?> {
        // Keyed by page, so a helper that answers one page twice shows up as a list of two.
        val answers = mutableMapOf<String, MutableList<DownloadVideoData?>>()
        // Every page is started before waiting, so the helper calls overlap.
        for (page in pages) start(page) { answers.getOrPut(page) { mutableListOf() }.add(it) }
        waitFor("every page is answered") { answers.size == pages.size }
        // After every page has one answer, the 200 ms pause gives a late duplicate callback time
        // to arrive before the next check.
        Thread.sleep(200)
        waitFor("no page is answered twice") { answers.values.all { it.size == 1 } }
        // single() throws if a page ended with more than one answer, so the result lines up
        // one-to-one with pages.
        return pages.map { answers.getValue(it).single() }
    }

    /** The answer when the API cannot be reached (nothing listens on port 1). */
    private fun failedCall(start: (String, (DownloadVideoData?) -> Unit) -> Unit): DownloadVideoData? {
        // The helpers take the API base from this property. Pointing it at port 1 makes the call
        // fail, and the next line points it back at the mock server.
        System.setProperty("downloader.api.url", "http://127.0.0.1:1/DL/")
        val answer = answers(start, "page").single()
        System.setProperty("downloader.api.url", server.url("/DL/").toString())
        return answer
    }

    /**
     * Uses !! so a null answer fails the test where heights are compared.
     */
    private fun heights(video: DownloadVideoData?) = video!!.videoResolution!!.map { it.height }

    @Test
    fun apiHelpersReadGoodAnswersAndRejectMissingKeysUnusableStreamsAndFailedCalls() {
        // The good answer lists 720 before 360; the expected heights [360, 720] show that helpers
        // sort variants ascending.
        val good = """[{"Video_1_Url":"https://v.example/b.mp4","Video_1_WH":"1280x720","Video_2_Url":"https://v.example/a.mp4",""" +
            """"Video_2_WH":"640x360","Video_Title":"T","Video_Image":"I","Video_YESORNO":"YES"}]"""
        // Everything is present except Video_Title, which every API helper here answers with null.
        val noTitle = """[{"Video_1_Url":"https://v.example/a.mp4","Video_1_WH":"640x360","Video_Image":"I","Video_YESORNO":"YES"}]"""
        // Its only stream is webm, the case the helpers handle differently.
        val noMp4 = """[{"Video_1_Url":"https://v.example/a.webm","Video_1_WH":"640x360","Video_Title":"T","Video_Image":"I","Video_YESORNO":"YES"}]"""
        // The page address reaches the API whole, its own query included; empty and unreadable answers find nothing.
        serveApi(mapOf("good?a=1&b=2" to good, "noTitle" to noTitle, "noMp4" to noMp4, "empty" to "", "broken" to "<html>"))
        val pages = arrayOf("good?a=1&b=2", "noTitle", "noMp4", "empty", "broken")

        // A webm-only answer: Facebook keeps it, Vimeo reports null once, CNET and CBS give an empty list.
        for ((helper, unusableHeights) in listOf<Pair<(String, (DownloadVideoData?) -> Unit) -> Unit, List<Int>?>>(
            Pair({ url, handler -> FacebookVideoHelper(url).startParse(handler) }, listOf(360)),
            Pair({ url, handler -> VimeoHelper(url).startParse(handler) }, null),
            Pair({ url, handler -> CnetHelper(url).startParse(handler) }, emptyList()),
            Pair({ url, handler -> CbsNewsHelper(url).startParse(handler) }, emptyList())
        )) {
            // List destructuring into five names works because Kotlin's List defines component1 to
            // component5.
            val (found, missingKey, unusable, empty, broken) = answers(helper, *pages)
            assertEquals(listOf(360, 720), heights(found))
            assertEquals(".mp4", found!!.extension)
            assertNull(missingKey)
            // For Vimeo the expected value is null, and unusable?.let yields null too, so a null
            // answer passes. A list, even an empty one, would fail.
            assertEquals(unusableHeights, unusable?.let { heights(it) })
            // Passes only if both the empty and the HTML answers are null.
            assertNull(empty ?: broken)
            assertNull(failedCall(helper))
        }

        // This answer has format IDs instead of width-by-height keys, so VeohHelper must derive
        // the heights 360 and 720 from Regular and HQ.
        val veoh = """[{"Video_1_Url":"https://v.example/a.mp4","Video_1_Format_ID":"Regular","Video_2_Url":"https://v.example/b.mp4",""" +
            """"Video_2_Format_ID":"HQ","Video_Title":"T","Video_Image":"I"}]"""
        serveApi(mapOf("good?a=1&b=2" to veoh, "noTitle" to noTitle, "noMp4" to noMp4, "empty" to "", "broken" to "<html>"))
        val veohHelper: (String, (DownloadVideoData?) -> Unit) -> Unit = { url, handler -> VeohHelper(url).startParse(handler) }
        val (veohFound, veohMissingKey, veohUnusable, veohEmpty, veohBroken) = answers(veohHelper, *pages)
        assertEquals(listOf(360, 720), heights(veohFound))
        assertNull(veohMissingKey)
        // Unlike the four helpers above, VeohHelper answers the webm-only case with null.
        assertNull(veohUnusable ?: veohEmpty ?: veohBroken)
        assertNull(failedCall(veohHelper))

        // SoundCloud answers carry a single Video_DownloadURL; a null there must give a null
        // answer, not a link.
        serveApi(mapOf("good" to """[{"Video_DownloadURL":"https://s.example/a.mp3","Video_Title":"Song","Video_Image":"I"}]""",
            "none" to """[{"Video_DownloadURL":null,"Video_Title":"Song","Video_Image":"I"}]""", "broken" to "<html>"))
        val soundCloudHelper: (String, (DownloadVideoData?) -> Unit) -> Unit = { url, handler -> SoundCloudHelper(url).startParse(handler) }
        val (song, noSong, brokenSong) = answers(soundCloudHelper, "good", "none", "broken")
        // One entry only, with its extension taken as .mp3.
        assertEquals("https://s.example/a.mp3", song!!.videoResolution!!.single().videoLink)
        assertEquals(".mp3", song.extension)
        assertNull(noSong ?: brokenSong)
        assertNull(failedCall(soundCloudHelper))
    }

    private fun serveFiles(files: Map<String, String>) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                files[request.requestUrl!!.encodedPath]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
        }
    }

    /**
     * Pairs details with true so that a null result still counts as an answer: answer becomes
     * non-null even when details is null. The first callback argument is ignored.
     */
    private fun playlist(start: (String, (DownloadVideoData?, M3U8VideoDetails?) -> Unit) -> Unit, url: String): M3U8VideoDetails? {
        var answer: Pair<M3U8VideoDetails?, Boolean>? = null
        start(server.url(url).toString()) { _, details -> answer = details to true }
        waitFor("the playlist is read") { answer != null }
        return answer!!.first
    }

    @Test
    fun hlsReadersListEachVariantWithItsSegments() {
        // HLS readers work off the test thread, so a throw there reaches the default handler, not
        // the test. Collecting such throws lets the last assertion catch them.
        val crashes = mutableListOf<Throwable>()
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        // Variants are listed as 720, 360 and 180, two in subfolders and one beside the master, so
        // the asserted 180, 360, 720 order proves a sort. The 720 line also carries a quoted
        // CODECS attribute.
        val master = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-STREAM-INF:BANDWIDTH=1,RESOLUTION=1280x720,CODECS=\"avc1\"\nhigh/index.m3u8\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=1,RESOLUTION=640x360\nlow/index.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=1,RESOLUTION=320x180\nm.m3u8\n"
        // broken.m3u8 names a variant whose path is not served, so its fetch gets a 404.
        serveFiles(mapOf(
            "/v/hls/master.m3u8" to master,
            "/v/hls/broken.m3u8" to "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1,RESOLUTION=640x360\ngone/index.m3u8\n",
            "/v/hls/m.m3u8" to "#EXTM3U\n#EXTINF:4,\ntiny.ts\n",
            "/v/hls/high/index.m3u8" to "#EXTM3U\n#EXTINF:4,\nseg0.ts\n",
            "/v/hls/low/index.m3u8" to "#EXTM3U\n#EXTINF:4,\nseg0.ts\n#EXTINF:4,\nseg1.ts\n",
            "/acfun/index.m3u8" to "#EXTM3U\n#EXTINF:4,\nseg0.ts\n#EXTINF:4,\nseg1.ts\n",
            "/dm/manifest.m3u8" to "#EXT-X-STREAM-INF:NAME=\"720\",PROGRESSIVE-URI=\"https://d.example/720.mp4#cell=x\"\n",
            "/aajtak/page.html" to "<html><script>var jwConfig = {file2: 'https://a.example/v_x.mp4', title: 'News', image: 'i.jpg', " +
                "hlslabels:{ '1': 'highest', '2': 'medium' }};</script></html>"
        ))
        // Base of the low variant; segments of the first two readers must resolve against it.
        val low = server.url("/v/hls/low/").toString()
        val readers = listOf<(String, (DownloadVideoData?, M3U8VideoDetails?) -> Unit) -> Unit>(
            { url, handler -> VoxHelper().startParse(url, "Title", handler) },
            { url, handler -> SlikeDownloader().startParse(url, "Title", handler) },
            { url, handler -> TechCrunchDownloader().startParse(url, "Title", handler) }
        )
        for (reader in readers) {
            // A master or variant that can't be fetched answers null, never throwing to the caller.
            assertNull(playlist(reader, "/v/hls/missing.m3u8"))
            assertNull(playlist(reader, "/v/hls/broken.m3u8"))
        }
        // Index 1 after sorting is 360, the low variant, whose two segments come back as absolute
        // URLs under its own folder.
        for (reader in readers.take(2)) {
            val details = playlist(reader, "/v/hls/master.m3u8")!!
            assertEquals(listOf(180, 360, 720), details.videoResolutionAndTsFile!!.map { it.height })
            assertEquals(listOf(low + "seg0.ts", low + "seg1.ts"), details.videoResolutionAndTsFile!![1].tsFileList)
            assertEquals(0, details.selectedResolution)
        }
        // TechCrunchDownloader sorts the same way but keeps segment names exactly as written in
        // the playlist.
        val techCrunch = playlist(readers[2], "/v/hls/master.m3u8")!!
        assertEquals(listOf(180, 360, 720), techCrunch.videoResolutionAndTsFile!!.map { it.height })
        assertEquals(listOf("seg0.ts", "seg1.ts"), techCrunch.videoResolutionAndTsFile!![1].tsFileList)

        val acFunReader: (String, (DownloadVideoData?, M3U8VideoDetails?) -> Unit) -> Unit =
            { url, handler -> AcFunDownloader().startParse(url, "Title", handler) }
        // AcFunDownloader reads a single media playlist with no variants and resolves segments
        // against that playlist's URL.
        assertNull(playlist(acFunReader, "/acfun/missing.m3u8"))
        val acFun = playlist(acFunReader, "/acfun/index.m3u8")!!
        assertEquals(listOf(server.url("/acfun/seg0.ts").toString(), server.url("/acfun/seg1.ts").toString()),
            acFun.videoResolutionAndTsFile!!.single().tsFileList)

        // startParse returns its list directly. The height comes from NAME="720" and the link from
        // PROGRESSIVE-URI, with its #cell fragment removed.
        val dailymotion = DailymotionHelper(server.url("/dm/manifest.m3u8").toString()).startParse()
        assertEquals(listOf("https://d.example/720.mp4" to 720), dailymotion.map { it.videoLink to it.height })
        assertEquals(emptyList<Any>(), DailymotionHelper(server.url("/dm/missing.m3u8").toString()).startParse())

        // The page gives file2 as v_x.mp4 and labels keys 1 and 2 as highest and medium.
        // Substituting each key for x gives v_1 at 720 and v_2 at 360, listed ascending by height.
        val aajTak = AajTakHelper(server.url("/aajtak/page.html").toString()).startParse()!!
        assertEquals(listOf("https://a.example/v_2.mp4" to 360, "https://a.example/v_1.mp4" to 720),
            aajTak.videoResolution!!.map { it.videoLink to it.height })
        assertNull(AajTakHelper(server.url("/aajtak/missing.html").toString()).startParse())
        // Restored before the last assertion so later tests get the default handler back.
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler)
        assertEquals("no reader's thread dies", emptyList<Throwable>(), crashes)
    }
}
