/*
 * Shows a single-choice list built from an ordered map of names to values, with the title, the map
 * and the argument key supplied by each subclass. The item to mark comes from the fragment
 * arguments under that key. Each subclass exposes a listener setter that fills the shared onChoose
 * slot and passes on the name alone or the name with its value. A tap reports the choice and
 * closes the dialog, so there is no confirm button.
 */
package xvideos.pro.downloader.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import xvideos.pro.downloader.R

/**
 * A list of named choices with the current one marked; a tap hands the choice on and closes.
 */
abstract class ChoiceDialog(
    private val titleId: Int,
    private val choices: Map<String, String>,
    private val currentKey: String
) : DialogFragment() {
    /** Takes the chosen name and its value. */
    protected var onChoose: ((String, String) -> Unit)? = null

    /**
     * Names keep the map's insertion order, since linkedMapOf preserves it. The marked index is
     * found by matching the argument string against them, so "Bing" in homePages marks index 2.
     * Missing arguments, or a name not in the map, give -1 and nothing is marked.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val names = choices.keys.toTypedArray()
        return AlertDialog.Builder(requireContext())
            .setTitle(titleId)
            .setSingleChoiceItems(names, names.indexOf(arguments?.getString(currentKey))) { _, which ->
                onChoose?.invoke(names[which], choices.getValue(names[which]))
                // The listener has already run when this closes the dialog; with no listener set,
                // a tap only closes it.
                dismiss()
            }
            .create()
    }
}

class HomePageDialog : ChoiceDialog(R.string.homepage, homePages, "home_page") {
    interface OnHomePageSelectListener {
        fun onSelect(homePageName: String)
    }

    fun setOnHomePageSelectListener(onHomePageSelectListener: OnHomePageSelectListener) {
        // Only the name goes on; callers look the address up in homePages themselves.
        onChoose = { name, _ -> onHomePageSelectListener.onSelect(name) }
    }

    /**
     * The maps live in companion objects so other code can read them without a dialog instance.
     */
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

class SearchEngineDialog : ChoiceDialog(R.string.search_engine, searchEngines, "search_engine_name") {
    interface OnSearchEngineSelect {
        fun onSelect(searchEngine: String)
    }

    fun setOnSearchEngineSelect(onSearchEngineSelect: OnSearchEngineSelect) {
        // As with home pages, only the name is passed; the query prefix is looked up by name
        // later.
        onChoose = { name, _ -> onSearchEngineSelect.onSelect(name) }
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

class LanguageChooserDialog : ChoiceDialog(R.string.language, languages, "selected_language") {
    interface OnLanguageChooseListener {
        fun onLanguageChoose(selectedLanguage: String, languageCode: String)
    }

    fun setOnLanguageChooseListener(onLanguageChooseListener: OnLanguageChooseListener) {
        // Unlike the other two dialogs, the value (the language code) is passed on with the name.
        onChoose = { name, code -> onLanguageChooseListener.onLanguageChoose(name, code) }
    }

    companion object {
        /**
         * Display names mapped to two-letter ISO 639-1 language codes, in the order they are
         * listed.
         */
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
