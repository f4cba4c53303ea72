package xvideos.pro.downloader

import android.app.Activity
import android.app.Dialog
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import xvideos.pro.downloader.data.AppDatabase

/** Runs the main looper until the condition holds; Room and the helpers finish on other threads. */
fun waitFor(message: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    assertTrue(message, condition())
}

/** The value a LiveData holds once it has one (Room's queries finish on their own threads). */
fun <T> LiveData<T>.valueNow(): T {
    var value: T? = null
    val observer = Observer<T> { value = it }
    observeForever(observer)
    waitFor("the LiveData has a value") { value != null }
    removeObserver(observer)
    return value!!
}

/** The texts that a screen shows, in layout order. */
fun View.shownTexts(): List<String> = when {
    visibility != View.VISIBLE -> emptyList()
    this is TextView -> listOf(text.toString()).filter { it.isNotBlank() }
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).shownTexts() }
    else -> emptyList()
}

fun Activity.printScreen() = println("[${javaClass.simpleName}] " + window.decorView.shownTexts().joinToString(" | "))

/** A list row, laid out as the screen would show it. */
fun RecyclerView.row(position: Int): View {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/** The first view of that type in this view's tree. */
fun <T : View> View.find(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this)
    else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(type) } }

/** A request that a page makes, as the WebView hands it to its client. */
fun resourceRequest(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = false
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** The dialog on top, once its transaction has run. */
fun latestDialog(): Dialog {
    shadowOf(Looper.getMainLooper()).idle()
    return ShadowDialog.getLatestDialog()
}

/** A fresh database and a loopback server per test. */
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    val database get() = AppDatabase.getInstance(app)
    lateinit var server: MockWebServer

    @Before
    fun startServer() {
        server = MockWebServer()
        server.start()
        System.setProperty("downloader.api.url", server.url("/DL/").toString())
    }

    @After
    fun closeAll() {
        server.shutdown()
        AppDatabase.close()
    }

    fun startMain(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("the browser has a tab") { controller.get().homeFragment.currentTab?.id != null }
        // Pages then load as in a real WebView: progress, page started, title, page finished.
        shadowOf(controller.get().homeFragment.webView).performSuccessfulPageLoadClientCallbacks()
        return controller
    }
}
