/*
 * Shows an alert dialog with a transparent background that offers a list of other video sites.
 * Tapping a site row stores that site's link with HomeFragment.setExternalLink and then notifies
 * the host through onOtherSiteSelect. onCreateDialog inflates the layout and then calls
 * setListener, which routes the close icon and every site row to onClick. Every click, including
 * the close icon, ends by dismissing the dialog. The host must assign onOtherSiteSelect before a
 * site row is tapped, because reading an unset lateinit property throws.
 */
package xvideos.pro.downloader.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import kotlinx.android.synthetic.main.dialog_youtube_restriction.view.*
import xvideos.pro.downloader.R
import xvideos.pro.downloader.fragments.HomeFragment

class YoutubeRestrictionDialog : DialogFragment(), View.OnClickListener {

    /**
     * Set once in onCreateDialog; onClick matches the clicked view against this layout's children,
     * so it must be assigned before setListener runs.
     */
    private lateinit var youtubeRestrictionView: View
    /**
     * Must be assigned by the host before the dialog is used; a site click with no value set
     * throws UninitializedPropertyAccessException.
     */
    lateinit var onOtherSiteSelect: OnOtherSiteSelect

    /**
     * Carries no data: the chosen link reaches HomeFragment.setExternalLink just before
     * onSiteSelect is called.
     */
    interface OnOtherSiteSelect {
        fun onSiteSelect()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // activity!! throws if the fragment is not attached when the dialog is built.
        val youtubeRestrictionViewBuilder = AlertDialog.Builder(activity!!)
        youtubeRestrictionView =
            LayoutInflater.from(activity!!).inflate(R.layout.dialog_youtube_restriction, null)

        youtubeRestrictionViewBuilder.setView(youtubeRestrictionView)
        // Runs after inflation, because setListener reads the views inside youtubeRestrictionView.
        setListener()

        //Create the dialog box object...
        val alertDialog = youtubeRestrictionViewBuilder.create();

        //Make the background transparent
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return alertDialog
    }

    override fun onClick(v: View?) {
        // A null view, or one not listed here, matches no branch but still reaches the dismissal
        // below.
        when (v) {

            // Empty on purpose: the close icon only falls through to the dismissal.
            youtubeRestrictionView.imgClose -> {

            }

            youtubeRestrictionView.linearDailymotion -> {
                // The link is stored before the callback fires, so the host already sees the new
                // link when onSiteSelect runs; every site branch keeps this order.
                HomeFragment.setExternalLink("https://www.dailymotion.com/")
                onOtherSiteSelect.onSiteSelect()
            }

            youtubeRestrictionView.linearVimeo -> {
                HomeFragment.setExternalLink("https://vimeo.com/categories")
                onOtherSiteSelect.onSiteSelect()
            }

            youtubeRestrictionView.linearTwitter -> {
                HomeFragment.setExternalLink("https://www.twitter.com/")
                onOtherSiteSelect.onSiteSelect()
            }

            youtubeRestrictionView.linearTumbler -> {
                HomeFragment.setExternalLink("https://www.tumblr.com/")
                onOtherSiteSelect.onSiteSelect()
            }

            youtubeRestrictionView.linearShareChat -> {
                HomeFragment.setExternalLink("https://www.sharechat.com/")
                onOtherSiteSelect.onSiteSelect()
            }

            youtubeRestrictionView.linearFacebook -> {
                HomeFragment.setExternalLink("https://www.facebook.com/ZachKingVine/")
                onOtherSiteSelect.onSiteSelect()
            }

            youtubeRestrictionView.linearInstagram -> {
                HomeFragment.setExternalLink("https://www.instagram.com/instagram/?hl=en")
                onOtherSiteSelect.onSiteSelect()
            }

            youtubeRestrictionView.linearTubidy -> {
                HomeFragment.setExternalLink("https://www.tubidy.mobi/")
                onOtherSiteSelect.onSiteSelect()
            }
        }

        // Allowing state loss lets a click that lands after the activity saved its state dismiss
        // the dialog without throwing.
        dismissAllowingStateLoss()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Sets the transparent background again on the fragment's dialog; dialog!! throws if no
        // dialog exists.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Adds the fragment with commitAllowingStateLoss instead of a plain commit, and swallows any
     * exception, so a failed show gives no error to the caller.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft: FragmentTransaction = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        } catch (e: Exception) {
        }
    }

    /**
     * Registers this fragment for the close icon and all eight site rows; a new row needs both a
     * line here and a branch in onClick.
     */
    private fun setListener() {
        youtubeRestrictionView.imgClose.setOnClickListener(this)
        youtubeRestrictionView.linearDailymotion.setOnClickListener(this)
        youtubeRestrictionView.linearVimeo.setOnClickListener(this)
        youtubeRestrictionView.linearTwitter.setOnClickListener(this)
        youtubeRestrictionView.linearTumbler.setOnClickListener(this)
        youtubeRestrictionView.linearShareChat.setOnClickListener(this)
        youtubeRestrictionView.linearFacebook.setOnClickListener(this)
        youtubeRestrictionView.linearInstagram.setOnClickListener(this)
        youtubeRestrictionView.linearTubidy.setOnClickListener(this)
    }
}
