package xvideos.pro.downloader.fragments

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

/**
 * Mutable reference to one fragment's webView; set takes a WebView, and null or any other value
 * fails the cast.
 */
internal class WebViewPropertyRef1(fragment: HomeFragment) : MutablePropertyReference0(fragment) {
    override fun get(): Any? = (receiver as HomeFragment).webView

    override fun set(value: Any?) {
        (receiver as HomeFragment).webView = value as android.webkit.WebView
    }

    override val name: String get() = "webView"

    override fun getOwner(): KDeclarationContainer = HomeFragment::class

    override fun getSignature(): String = "getWebView()Landroid/webkit/WebView;"
}
