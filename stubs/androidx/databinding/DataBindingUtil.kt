// Stand-in for the data-binding runtime's DataBindingUtil: inflates the layout and hands the view to the
// binding class that the app's DataBinderMapperImpl names for that layout.
package androidx.databinding

import android.view.LayoutInflater
import android.view.ViewGroup

object DataBindingUtil {
    @JvmStatic
    fun <T : ViewDataBinding> inflate(inflater: LayoutInflater, layoutId: Int, parent: ViewGroup?, attachToParent: Boolean): T {
        @Suppress("UNCHECKED_CAST")
        return DataBinderMapperImpl.getDataBinder(inflater.inflate(layoutId, parent, attachToParent), layoutId) as T
    }
}
