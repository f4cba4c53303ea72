/*
 * Hand-written binding classes for the fragment layouts. Each looks up its views once in the
 * constructor and offers a static inflate, as generated bindings do. Four of them only hold views,
 * so their executePendingBindings does nothing. FragmentSettingBinding draws from its view model:
 * assigning viewModel redraws at once, and later changes show only when executePendingBindings is
 * called again.
 */
package xvideos.pro.downloader.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import xvideos.pro.downloader.R
import xvideos.pro.downloader.helpers.downloadFolder
import xvideos.pro.downloader.viewmodels.SettingViewModel

class FragmentBookmarkBinding(root: View) : ViewDataBinding(root) {
    val nativeAdBookmark: View = root.findViewById(R.id.nativeAdBookmark)
    val recyclerBookmark: RecyclerView = root.findViewById(R.id.recyclerBookmark)

    /**
     * Nothing to bind here; the class only holds view references.
     */
    override fun executePendingBindings() {}

    /**
     * As with generated bindings, when attachToParent is true, inflate returns the parent and not
     * the layout root, so the lookups search the parent.
     */
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentBookmarkBinding(inflater.inflate(R.layout.fragment_bookmark, parent, attachToParent))
    }
}

class FragmentHistoryBinding(root: View) : ViewDataBinding(root) {
    val nativeAdHistory: View = root.findViewById(R.id.nativeAdHistory)
    val recyclerHistory: RecyclerView = root.findViewById(R.id.recyclerHistory)

    override fun executePendingBindings() {}

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentHistoryBinding(inflater.inflate(R.layout.fragment_history, parent, attachToParent))
    }
}

class FragmentVideoBinding(root: View) : ViewDataBinding(root) {
    val recyclerVideos: RecyclerView = root.findViewById(R.id.recyclerVideos)

    override fun executePendingBindings() {}

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentVideoBinding(inflater.inflate(R.layout.fragment_video, parent, attachToParent))
    }
}

class FragmentPhotosBinding(root: View) : ViewDataBinding(root) {
    val recyclerPhotos: RecyclerView = root.findViewById(R.id.recyclerPhotos)

    override fun executePendingBindings() {}

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentPhotosBinding(inflater.inflate(R.layout.fragment_photos, parent, attachToParent))
    }
}

/** Setting viewModel shows its current Setting in the switches and the rows' labels. */
class FragmentSettingBinding(root: View) : ViewDataBinding(root) {
    val imgBack: View = root.findViewById(R.id.imgBack)
    val relDownloadLocation: View = root.findViewById(R.id.relDownloadLocation)
    val linearHomepage: View = root.findViewById(R.id.linearHomepage)
    val linearSearchEngine: View = root.findViewById(R.id.linearSearchEngine)
    val linearLanguage: View = root.findViewById(R.id.linearLanguage)
    val linearCheckForUpdate: View = root.findViewById(R.id.linearCheckForUpdate)
    val lblClearHistory: View = root.findViewById(R.id.lblClearHistory)
    val lblClearCache: View = root.findViewById(R.id.lblClearCache)
    val lblHowToUse: View = root.findViewById(R.id.lblHowToUse)
    val lblRateOurApp: View = root.findViewById(R.id.lblRateOurApp)
    val lblPrivacyPolicy: View = root.findViewById(R.id.lblPrivacyPolicy)
    val lblShareApp: View = root.findViewById(R.id.lblShareApp)
    val lblFeedback: View = root.findViewById(R.id.lblFeedback)
    val switchBlockAds: CompoundButton = root.findViewById(R.id.switchBlockAds)
    val switchDownloadWifi: CompoundButton = root.findViewById(R.id.switchDownloadWifi)
    val switchSavePassword: CompoundButton = root.findViewById(R.id.switchSavePassword)
    val switchIncognitoOn: CompoundButton = root.findViewById(R.id.switchIncognitoOn)
    var viewModel: SettingViewModel? = null
        set(value) {
            field = value
            // Assigning null clears nothing: the views keep what was last drawn.
            executePendingBindings()
        }

    override fun executePendingBindings() {
        // With no view model, or no loaded settings value yet, every view is left untouched;
        // LiveData's value is null until the first query result arrives.
        val setting = viewModel?.getSettings()?.value ?: return
        // A null flag counts as off. Setting isChecked fires any checked-change listener, so those
        // listeners run on every redraw too.
        switchBlockAds.isChecked = setting.blockAds == true
        switchDownloadWifi.isChecked = setting.downloadOverWifi == true
        switchSavePassword.isChecked = setting.savePassword == true
        switchIncognitoOn.isChecked = setting.incognitoOn == true
        // The label shows downloadFolder's result for this setting, not the raw downloadLocation
        // field.
        root.findViewById<TextView>(R.id.lblDownloadLocation).text = root.context.downloadFolder(setting).path
        // A null string shows as empty text.
        root.findViewById<TextView>(R.id.lblHomepage).text = setting.homePage
        root.findViewById<TextView>(R.id.lblSearchEngine).text = setting.searchEngine
        // Shows the language's display name; MainActivity reads languageCode for the Locale.
        root.findViewById<TextView>(R.id.lblLanguage).text = setting.selectedLanguage
    }

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentSettingBinding(inflater.inflate(R.layout.fragment_setting, parent, attachToParent))
    }
}
