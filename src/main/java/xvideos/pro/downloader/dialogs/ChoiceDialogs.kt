package xvideos.pro.downloader.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import xvideos.pro.downloader.R

/**
 * A list of named choices with the current one marked; a tap hands the choice on and closes.
 */
abstract class ChoiceDialog(private val titleId: Int, private val choices: Map<String, String>) : DialogFragment() {
    protected abstract fun current(): String?

    protected abstract fun onChoose(name: String, value: String)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val names = choices.keys.toTypedArray()
        return AlertDialog.Builder(requireContext())
            .setTitle(titleId)
            .setSingleChoiceItems(names, names.indexOf(current())) { _, which ->
                onChoose(names[which], choices.getValue(names[which]))
                dismiss()
            }
            .create()
    }
}

class HomePageDialog : ChoiceDialog(R.string.homepage, homePages) {
    private var onHomePageSelectListener: OnHomePageSelectListener? = null

    interface OnHomePageSelectListener {
        fun onSelect(homePageName: String)
    }

    fun setOnHomePageSelectListener(onHomePageSelectListener: OnHomePageSelectListener) {
        this.onHomePageSelectListener = onHomePageSelectListener
    }

    override fun current() = arguments?.getString("home_page")

    override fun onChoose(name: String, value: String) {
        onHomePageSelectListener?.onSelect(name)
    }

    companion object {
        /** Home page names and the address a new tab opens; "Bookmarks" opens the bookmarks panel. */
        val homePages = linkedMapOf(
            "Bookmarks" to "",
            "Google" to "https://www.google.com/",
            "Bing" to "https://www.bing.com/",
            "DuckDuckGo" to "https://duckduckgo.com/",
            "Yahoo" to "https://www.yahoo.com/"
        )
    }
}

class SearchEngineDialog : ChoiceDialog(R.string.search_engine, searchEngines) {
    private var onSearchEngineSelect: OnSearchEngineSelect? = null

    interface OnSearchEngineSelect {
        fun onSelect(searchEngine: String)
    }

    fun setOnSearchEngineSelect(onSearchEngineSelect: OnSearchEngineSelect) {
        this.onSearchEngineSelect = onSearchEngineSelect
    }

    override fun current() = arguments?.getString("search_engine_name")

    override fun onChoose(name: String, value: String) {
        onSearchEngineSelect?.onSelect(name)
    }

    companion object {
        /** Search engine names and the address that the search text is appended to. */
        val searchEngines = linkedMapOf(
            "Google" to "https://www.google.com/search?q=",
            "Bing" to "https://www.bing.com/search?q=",
            "DuckDuckGo" to "https://duckduckgo.com/?q=",
            "Yahoo" to "https://search.yahoo.com/search?p="
        )
    }
}

class LanguageChooserDialog : ChoiceDialog(R.string.language, languages) {
    private var onLanguageChooseListener: OnLanguageChooseListener? = null

    interface OnLanguageChooseListener {
        fun onLanguageChoose(selectedLanguage: String, languageCode: String)
    }

    fun setOnLanguageChooseListener(onLanguageChooseListener: OnLanguageChooseListener) {
        this.onLanguageChooseListener = onLanguageChooseListener
    }

    override fun current() = arguments?.getString("selected_language")

    override fun onChoose(name: String, value: String) {
        onLanguageChooseListener?.onLanguageChoose(name, value)
    }

    companion object {
        val languages = linkedMapOf(
            "English" to "en",
            "Hindi" to "hi",
            "Spanish" to "es",
            "French" to "fr",
            "German" to "de",
            "Portuguese" to "pt"
        )
    }
}
