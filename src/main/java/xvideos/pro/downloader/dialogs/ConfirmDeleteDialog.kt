/*
 * Shows a Delete/Cancel confirmation whose buttons report to a listener set through
 * setOnButtonClick. Subclasses change only the message text by overriding message(). AlertDialog
 * closes the dialog after either button, and with no listener set the buttons just close it.
 */
package xvideos.pro.downloader.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import xvideos.pro.downloader.R

/**
 * Asks to confirm a delete; the chosen button goes to onButtonClick.
 */
open class ConfirmDeleteDialog : DialogFragment() {
    /**
     * Exposed as a plain field to Java callers as well as through the setter below.
     */
    @JvmField
    var onButtonClick: OnButtonClick? = null

    interface OnButtonClick {
        fun onCancelClick()
        fun onDeleteClick()
    }

    fun setOnButtonClick(onButtonClick: OnButtonClick) {
        this.onButtonClick = onButtonClick
    }

    /**
     * Fills the string's placeholder with the word "this".
     */
    protected open fun message(): String = getString(R.string.delete_this_task, "this")

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(message())
            .setPositiveButton(R.string.delete) { _, _ -> onButtonClick?.onDeleteClick() }
            .setNegativeButton(R.string.cancel) { _, _ -> onButtonClick?.onCancelClick() }
            .create()
}

class DeleteThisTaskDialog : ConfirmDeleteDialog() {
    /**
     * The caller puts "this" or a count under selected_task, so the same string reads for one or
     * many items.
     */
    override fun message(): String = getString(R.string.delete_this_task, arguments?.getString("selected_task"))
}

class ConfirmCancelDownloadDialog : ConfirmDeleteDialog() {
    override fun message(): String = getString(R.string.cancel_this_download)
}
