/*
 * Runs the settings screen and keeps one loaded Setting in step with what the user does.
 * onViewCreated starts observing the view model's settings before it registers this fragment as
 * the listener for every button and switch. Clicks go through onClick, which opens screens,
 * dialogs or share and mail choosers, and switch changes go through onCheckedChanged, which writes
 * onto the shared setting field. Every path hands that same Setting object back to
 * viewModel.updateSettings, and the isInitialized checks stop this until the observer has assigned
 * it. History clearing runs in a coroutine, while cache clearing runs inline on the calling
 * thread.
 */
package xvideos.pro.downloader.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import xvideos.pro.downloader.DownloadPathChooserActivity
import xvideos.pro.downloader.IntroActivity
import xvideos.pro.downloader.MainActivity
import xvideos.pro.downloader.R
import xvideos.pro.downloader.data.AppDatabase
import xvideos.pro.downloader.data.HistoryRepo
import xvideos.pro.downloader.data.Setting
import xvideos.pro.downloader.databinding.FragmentSettingBinding
import xvideos.pro.downloader.dialogs.HomePageDialog
import xvideos.pro.downloader.dialogs.LanguageChooserDialog
import xvideos.pro.downloader.dialogs.SearchEngineDialog
import xvideos.pro.downloader.helpers.AdHelper
import xvideos.pro.downloader.objects.InjectorUtils
import xvideos.pro.downloader.viewmodels.SettingViewModel

class SettingFragment : Fragment(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private lateinit var binding: FragmentSettingBinding
    /**
     * Holds the Setting the observer delivered most recently and stays unassigned until then, so
     * each reader checks isInitialized first; dialog callbacks change this object in place and
     * then save it.
     */
    lateinit var setting: Setting

    /**
     * Fetched from the singleton on first use, which is only the privacy policy click.
     */
    private val adHelper: AdHelper by lazy { AdHelper.getInstance() }
    /**
     * The factory is built on first access through requireContext, so the view model must not be
     * touched before the fragment is attached.
     */
    private val viewModel: SettingViewModel by viewModels {
        InjectorUtils.provideSettingViewModelFactory(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // attachToParent is false because the fragment manager adds the returned root itself;
        // binding must be assigned here before onViewCreated reads it.
        binding = FragmentSettingBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observation starts before listeners exist, but the LiveData may deliver later than the
        // first click, which is why the handlers guard on setting.
        fillData()
        setListener()
    }

    override fun onClick(view: View) {
        // The branches compare each view against the binding's views; a view with no branch does
        // nothing here but still reaches the save below.
        when (view) {
            binding.imgBack -> activity?.onBackPressed()
            binding.relDownloadLocation -> {
                // activity!! throws if the fragment has been detached when the click arrives.
                startActivity(Intent(activity!!, DownloadPathChooserActivity::class.java))
            }
            // The three choice dialogs show the current choice, so they wait for the settings.
            binding.linearHomepage -> if (this::setting.isInitialized) showHomePageDialog()
            binding.linearSearchEngine -> if (this::setting.isInitialized) showSearchEngineDialog()
            binding.lblClearHistory -> clearHistory()
            binding.lblClearCache -> clearCache()
            binding.lblHowToUse -> {
                startActivity(Intent(activity!!, IntroActivity::class.java))
            }
            binding.lblRateOurApp -> openInPlayStore()
            binding.lblPrivacyPolicy -> {
                // The link is not opened here but stored in the shared HomeFragment.externalLink
                // field, then showAd gets the host MainActivity and the home navigation id; the
                // cast throws ClassCastException if the host is any other activity.
                HomeFragment.externalLink =
                    "https://app-maker.example/video-downloader-pro-privacy-policy/"
                adHelper.showAd(
                    requireContext(), null, activity as MainActivity, R.id.navigation_home)
            }
            binding.linearCheckForUpdate -> openInPlayStore()
            binding.linearLanguage -> if (this::setting.isInitialized) showLanguageDialog()
            binding.lblShareApp -> {
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.type = "text/plain"
                sendIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    "Hello Friends,  Install an amazing application from Play store to download videos, photos and files from any website. Download app from below link \n\n https://play.google.com/store/apps/details?id=xvideos.pro.downloader"
                )
                startActivity(Intent.createChooser(sendIntent, "Invite Friends via"))
            }
            binding.lblFeedback -> {
                val emailIntent = Intent(Intent.ACTION_SEND)
                emailIntent.type = "text/email"
                emailIntent.putExtra(
                    Intent.EXTRA_EMAIL, arrayOf("feedback@app-maker.example"))
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Pro Feedback")
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Dear,")
                startActivity(Intent.createChooser(emailIntent, "Send Feedback:"))
            }
        }

        // Every click, even back or share, saves setting once fillData has loaded it.
        if (this::setting.isInitialized) viewModel.updateSettings(setting)
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Ignore switch changes until the settings have been loaded
        if (!this::setting.isInitialized) {
            return
        }

        when (buttonView) {
            binding.switchBlockAds -> setting.setBlockAds(isChecked)
            binding.switchDownloadWifi -> setting.setDownloadOverWifi(isChecked)
            binding.switchSavePassword -> setting.setSavePassword(isChecked)
            binding.switchIncognitoOn -> setting.setIncognitoOn(isChecked)
        }

        // Only the four switches are registered, so setting carries the new value from one of the
        // branches above when it is saved.
        viewModel.updateSettings(setting)
    }

    private fun fillData() {
        // Tied to viewLifecycleOwner, so emissions stop once the view is destroyed; each emission
        // replaces the reference, and later edits act on the newest object.
        viewModel.getSettings().observe(viewLifecycleOwner) { loadedSetting: Setting ->
            setting = loadedSetting
            // The view model is handed to the layout only after the first load, so data binding
            // reads it once settings exist.
            binding.viewModel = viewModel
        }
    }

    private fun setListener() {
        binding.imgBack.setOnClickListener(this)
        binding.relDownloadLocation.setOnClickListener(this)
        binding.linearHomepage.setOnClickListener(this)
        binding.linearSearchEngine.setOnClickListener(this)
        binding.linearLanguage.setOnClickListener(this)
        binding.lblClearCache.setOnClickListener(this)
        binding.lblHowToUse.setOnClickListener(this)
        binding.lblRateOurApp.setOnClickListener(this)
        binding.lblClearHistory.setOnClickListener(this)
        binding.lblPrivacyPolicy.setOnClickListener(this)
        binding.linearCheckForUpdate.setOnClickListener(this)
        binding.lblShareApp.setOnClickListener(this)
        binding.lblFeedback.setOnClickListener(this)

        binding.switchBlockAds.setOnCheckedChangeListener(this)
        binding.switchDownloadWifi.setOnCheckedChangeListener(this)
        binding.switchSavePassword.setOnCheckedChangeListener(this)
        binding.switchIncognitoOn.setOnCheckedChangeListener(this)
    }

    private fun showSearchEngineDialog() {
        val searchEngineDialog = SearchEngineDialog()
        val data = Bundle()
        // The argument key has to match what SearchEngineDialog reads to show the current engine.
        data.putString("search_engine_name", setting.searchEngine)
        searchEngineDialog.arguments = data
        searchEngineDialog.setOnSearchEngineSelect(object : SearchEngineDialog.OnSearchEngineSelect {
            override fun onSelect(searchEngine: String) {
                // This save is separate from the one onClick already made when the dialog opened;
                // it stores the value chosen later.
                setting.searchEngine = searchEngine
                viewModel.updateSettings(setting)
            }
        })
        // The class's simple name serves as the fragment tag.
        searchEngineDialog.show(activity!!.supportFragmentManager, searchEngineDialog.javaClass.simpleName)
    }

    private fun showHomePageDialog() {
        val homePageDialog = HomePageDialog()
        val data = Bundle()
        data.putString("home_page", setting.homePage)
        homePageDialog.arguments = data
        homePageDialog.setOnHomePageSelectListener(object : HomePageDialog.OnHomePageSelectListener {
            override fun onSelect(homePageName: String) {
                setting.homePage = homePageName
                viewModel.updateSettings(setting)
            }
        })
        homePageDialog.show(activity!!.supportFragmentManager, homePageDialog.javaClass.simpleName)
    }

    private fun openInPlayStore() {
        startActivity(Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=xvideos.pro.downloader")
        ))
    }

    private fun showLanguageDialog() {
        val languageChooserDialog = LanguageChooserDialog()
        val data = Bundle()
        data.putString("selected_language", setting.selectedLanguage)
        // The name and the code travel together, and the callback writes both back before a single
        // save.
        data.putString("selected_language_code", setting.languageCode)
        languageChooserDialog.arguments = data
        languageChooserDialog.setOnLanguageChooseListener(object : LanguageChooserDialog.OnLanguageChooseListener {
            override fun onLanguageChoose(selectedLanguage: String, languageCode: String) {
                setting.selectedLanguage = selectedLanguage
                setting.languageCode = languageCode
                viewModel.updateSettings(setting)
            }
        })
        languageChooserDialog.show(activity!!.supportFragmentManager, languageChooserDialog.javaClass.simpleName)
    }

    private fun clearHistory() {
        val historyRepo = HistoryRepo.getInstance(
            AppDatabase.getInstance(requireContext()).historyDao())
        // GlobalScope ties the coroutine to no lifecycle, so deletion keeps running after the
        // screen closes, and it runs off the main thread, which is why the toast is posted with
        // runOnUiThread.
        GlobalScope.launch {
            historyRepo.deleteFullHistory()
            // The toast is skipped when the fragment is detached by the time deletion ends.
            activity?.runOnUiThread {
                Toast.makeText(context ?: return@runOnUiThread, "Browser history cleared.",
                    Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun clearCache() {
        // deleteRecursively removes the cache directory with its contents and returns true only if
        // everything went; a partial deletion, or a null context, which makes the comparison
        // false, shows the failure toast.
        if (context?.cacheDir?.deleteRecursively() == true) {
            Toast.makeText(context, "Caches successfully deleted.", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "Caches could not be deleted.", Toast.LENGTH_SHORT).show()
        }
    }

}
