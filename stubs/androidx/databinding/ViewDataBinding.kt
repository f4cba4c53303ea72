// Stand-in for the data-binding runtime's ViewDataBinding (androidx.databinding:databinding-runtime is not
// served here). A binding holds its root view; executePendingBindings applies the variables to the views.
package androidx.databinding

import android.view.View
import androidx.viewbinding.ViewBinding

abstract class ViewDataBinding(private val rootView: View) : ViewBinding {
    override fun getRoot(): View = rootView

    abstract fun executePendingBindings()
}
