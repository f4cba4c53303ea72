/*
 * Observes the downloads list, keeps the entries whose file extension is not a known video or
 * photo type, and lists them with name, path and size in MB. DownloadFragment forwards its delete
 * button and select-all checkbox through onDeleteOperationSelect, which is registered in
 * onViewCreated. The first delete press enters selection mode, a second press with nothing checked
 * leaves it, and with items checked it asks for confirmation. Deleting removes the Pump task, the
 * file and the database row in a background coroutine, and the list then updates through the
 * observer. Pausing resets the page to its plain view.
 */
package xvideos.pro.downloader.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.huxq17.download.Pump
import java.io.File
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import xvideos.pro.downloader.R
import xvideos.pro.downloader.adapters.DownloadedOthersAdapter
import xvideos.pro.downloader.databinding.FragmentPhotosBinding
import xvideos.pro.downloader.dialogs.ConfirmDeleteDialog
import xvideos.pro.downloader.dialogs.DeleteThisTaskDialog
import xvideos.pro.downloader.interfaces.OnAdapterItemClick
import xvideos.pro.downloader.interfaces.OnDeleteOperationSelect
import xvideos.pro.downloader.interfaces.OnItemCheckedListener
import xvideos.pro.downloader.model.Video
import xvideos.pro.downloader.objects.InjectorUtils
import xvideos.pro.downloader.viewmodels.DownloadsViewModel

/**
 * Lists the downloads that are neither videos nor photos, with the same delete and selection as the
 * other pages.
 */
class OthersFragment : Fragment() {
    /**
     * This uses the photos layout's binding for its list.
     */
    private lateinit var binding: FragmentPhotosBinding
    private lateinit var downloadedOthersAdapter: DownloadedOthersAdapter
    /**
     * The latest filtered list; its positions match the adapter's, which the item click relies on.
     */
    private var otherList = listOf<Video>()
    private val viewModel: DownloadsViewModel by viewModels {
        InjectorUtils.provideDownloadsViewModelFactory(requireContext())
    }

    companion object {
        /**
         * Must be set before this page's view appears and before delete is pressed; otherwise the
         * lateinit access throws.
         */
        lateinit var downloadFragment: DownloadFragment
        /**
         * Extensions are compared in upper case; a file with no extension gives "", so it counts
         * as other.
         */
        private val videoAndPhotoExtensions = arrayOf("AVI", "WMV", "MOV", "MKV", "MP4", "JPG", "PNG", "JPEG", "GIF")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentPhotosBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        downloadedOthersAdapter = DownloadedOthersAdapter(requireContext())
        binding.recyclerPhotos.adapter = downloadedOthersAdapter
        // A single static slot, so the most recently created OthersFragment receives the delete
        // events.
        DownloadFragment.onOtherDeleteOperationSelect = onDeleteOperationSelect
        downloadedOthersAdapter.setOnItemCheckedListener(object : OnItemCheckedListener {
            override fun onCheckBoxClick() = showSelectedCount()
        })
        downloadedOthersAdapter.setOnAdapterItemClick(object : OnAdapterItemClick {
            // A tap on an item deletes it at once, without the confirmation dialog.
            override fun onClick(position: Int) = deleteFiles(listOf(otherList[position].videoPath))
        })
        viewModel.downloadsList.observe(viewLifecycleOwner) { downloadsList ->
            otherList = downloadsList.map { File(it.downloadLocation!!) to it }
                .filter { !videoAndPhotoExtensions.contains(it.first.extension.uppercase(Locale.getDefault())) }
                .map { (file, downloads) ->
                    Video(file.name, file.absolutePath, String.format("%.2f MB", file.length() / 1024.0 / 1024.0),
                        downloads.downloadFrom, downloads.downloadId)
                }
            downloadedOthersAdapter.submitList(otherList)
        }
    }

    override fun onPause() {
        super.onPause()
        showSimpleView()
    }

    private val onDeleteOperationSelect = object : OnDeleteOperationSelect {
        override fun onDeleteButtonClick() {
            // Selection mode is off here: it starts with nothing checked and the select-all box
            // shown unchecked.
            if (!downloadedOthersAdapter.isShowCheckBox) {
                downloadedOthersAdapter.setAllChecked(false)
                downloadedOthersAdapter.isShowCheckBox = true
                downloadFragment.downloadView.findViewById<CheckBox>(R.id.checkboxAll).apply {
                    visibility = View.VISIBLE
                    isChecked = false
                }
                showSelectedCount()
                downloadedOthersAdapter.notifyDataSetChanged()
            } else if (downloadedOthersAdapter.downloadLocationList.isEmpty()) {
                showSimpleView()
            } else {
                val selected = downloadedOthersAdapter.downloadLocationList
                val dialog = DeleteThisTaskDialog()
                dialog.arguments = Bundle().apply {
                    // One item reads as "this"; more read as a count such as "3".
                    putString("selected_task", if (selected.size == 1) "this" else selected.size.toString())
                }
                dialog.setOnButtonClick(object : ConfirmDeleteDialog.OnButtonClick {
                    override fun onDeleteClick() {
                        // The selection is copied before showSimpleView resets the checks.
                        deleteFiles(selected.toList())
                        showSimpleView()
                    }

                    override fun onCancelClick() {}
                })
                dialog.show(childFragmentManager, dialog.javaClass.simpleName)
            }
        }

        override fun onAllSelect(isChecked: Boolean) {
            // Select-all rebuilds the selection from otherList, so it covers exactly the listed
            // items.
            downloadedOthersAdapter.downloadLocationList.clear()
            if (isChecked) otherList.forEach { downloadedOthersAdapter.downloadLocationList.add(it.videoPath) }
            downloadedOthersAdapter.setAllChecked(isChecked)
            downloadedOthersAdapter.notifyDataSetChanged()
            showSelectedCount()
        }
    }

    /** Removes each file, its Downloads row and its Pump task; the list follows the rows. */
    private fun deleteFiles(paths: List<String?>) {
        // otherList is read once so each Pump id can still be found by path if the list updates
        // before the coroutine runs.
        val others = otherList
        GlobalScope.launch {
            for (path in paths) {
                Pump.deleteById(others.firstOrNull { it.videoPath == path }?.videoDownloadedId)
                // A null path throws here, ending the loop for the remaining paths.
                File(path!!).delete()
                viewModel.deleteVideo(path)
            }
        }
    }

    private fun showSelectedCount() {
        downloadFragment.downloadView.findViewById<TextView>(R.id.lblTitle).text =
            getString(R.string._selected, downloadedOthersAdapter.downloadLocationList.size)
    }

    /**
     * Leaves selection mode: hides the checkboxes and select-all, and restores the title.
     */
    private fun showSimpleView() {
        downloadedOthersAdapter.isShowCheckBox = false
        downloadedOthersAdapter.setAllChecked(false)
        downloadedOthersAdapter.notifyDataSetChanged()
        downloadFragment.downloadView.findViewById<CheckBox>(R.id.checkboxAll).visibility = View.GONE
        downloadFragment.downloadView.findViewById<TextView>(R.id.lblTitle).text = getString(R.string.downloaded)
    }
}
