/*
 * A MutablePropertyReference0 bound to a HomeFragment: get and set cast the receiver and read or
 * write its webView, while name, owner and JVM getter signature describe that property to Kotlin
 * reflection.
 */
package xvideos.pro.downloader.fragments

import android.webkit.WebView
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Bound property reference to HomeFragment.webView.
internal class OnBackPressProperty(fragment: HomeFragment) : MutablePropertyReference0(fragment) {
    override fun get(): Any? {
        return (receiver as HomeFragment).webView
    }

    /**
     * Any value that is not a WebView, null included, makes the cast throw.
     */
    override fun set(value: Any?) {
        (receiver as HomeFragment).webView = value as WebView
    }

    override val name: String
        get() = "webView"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(HomeFragment::class.java)
    }

    override fun getSignature(): String {
        return "getWebView()Landroid/webkit/WebView;"
    }
}
