/*
 * Lists downloaded image files and lets the user delete them one at a time or as a checked
 * selection. Once the view exists, the fragment makes sure storage write permission is held, then
 * observes the view model's downloads list, filters it by image extension into photoList and
 * submits that list to the adapter. The selection mode, the select-all box and the title live in
 * DownloadFragment's view, and DownloadFragment reaches this fragment's handlers through a static
 * hook set in setListener. Deletions remove the database row, the Pump task and the file, then
 * edit photoList in place and refresh the adapter.
 */
package xvideos.pro.downloader.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer

import com.huxq17.download.Pump

import java.io.File
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import xvideos.pro.downloader.MainActivity
import xvideos.pro.downloader.R
import xvideos.pro.downloader.adapters.DownloadedPhotosAdapter
import xvideos.pro.downloader.data.Downloads
import xvideos.pro.downloader.databinding.FragmentPhotosBinding
import xvideos.pro.downloader.dialogs.ConfirmDeleteDialog
import xvideos.pro.downloader.dialogs.DeleteThisTaskDialog
import xvideos.pro.downloader.interfaces.OnAdapterItemClick
import xvideos.pro.downloader.interfaces.OnDeleteOperationSelect
import xvideos.pro.downloader.interfaces.OnItemCheckedListener
import xvideos.pro.downloader.model.Photo
import xvideos.pro.downloader.objects.InjectorUtils
import xvideos.pro.downloader.viewmodels.DownloadsViewModel

class PhotosFragment : Fragment() {
    private lateinit var binding: FragmentPhotosBinding
    private lateinit var downloadedPhotosAdapter: DownloadedPhotosAdapter
    private var downloadsList: List<Downloads> = emptyList()
    /**
     * Each emission passes this same list object to submitList, and deletions remove entries from
     * it directly before notifyDataSetChanged.
     */
    private var photoList = mutableListOf<Photo>()
    /**
     * The view model is created lazily on first access with a factory built from requireContext(),
     * so that first access must happen while the fragment is attached.
     */
    val viewModel: DownloadsViewModel by viewModels {
        InjectorUtils.provideDownloadsViewModelFactory(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentPhotosBinding.inflate(LayoutInflater.from(context), container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter must exist before checkPermission, which may submit a list to it at once,
        // and before setListener, which registers callbacks on it.
        downloadedPhotosAdapter = DownloadedPhotosAdapter(requireContext())
        binding.recyclerPhotos.adapter = downloadedPhotosAdapter
        checkPermission()
        setListener()
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen drops selection mode, so a half-made selection is not kept across
        // pauses.
        showSimpleView()
    }

    private fun checkPermission() {
        // With permission already granted the list loads at once. Otherwise the callback is first
        // handed to MainActivity so that the result of request 101 is routed back here, and the
        // list loads only after a grant.
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            (activity as MainActivity).setOnRequestPermissionsResultCustom(
                onRequestPermissionsResult
            )
            ActivityCompat.requestPermissions(
                activity!!, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                101
            )
        } else {
            getPhotoList()
        }
    }


    private val onRequestPermissionsResult =
        object : VideoFragment.OnRequestPermissionsResult {
            override fun onResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
                if (requestCode == 101) {
                    try {
                        // The first permission must be storage write and must be granted. An empty
                        // grantResults array would throw on index 0, and the catch then leaves the
                        // list unloaded.
                        if (permissions.firstOrNull() == Manifest.permission.WRITE_EXTERNAL_STORAGE && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            getPhotoList()
                        }
                    } catch (ignore: Exception) {
                    }
                }
            }
        }

    companion object {
        /**
         * This is set from outside. Every use below, including the one in onPause, throws
         * UninitializedPropertyAccessException if it was never assigned.
         */
        lateinit var downloadFragment: DownloadFragment
    }

    private fun setListener() {
        // This field is static, so the fragment that last ran setListener is the one whose delete
        // and select-all handlers DownloadFragment calls.
        DownloadFragment.onPhotosDeleteOperationSelect = onDeleteOperationSelect
        downloadedPhotosAdapter.setOnItemCheckedListener(onItemCheckedListener)
        downloadedPhotosAdapter.setOnAdapterItemClick(onAdapterItemClick)
    }

    private val onAdapterItemClick = object : OnAdapterItemClick {
        override fun onClick(position: Int) {
            // Starts at once on the main thread, where the observer rebuilds photoList; the
            // database call leaves it by itself.
            GlobalScope.launch(Dispatchers.Main.immediate) {
                // Position indexes photoList, which is the list submitted to the adapter in
                // getPhotoList().
                val filePath = photoList[position].imagePath
                Pump.deleteById(photoList[position].imageDownloadedId)
                File(filePath!!).delete()
                viewModel.deleteVideo(filePath)
                // photoList is searched again by path, and only the first match is removed, so a
                // duplicate path leaves its other entries in place.
                photoList.firstOrNull {
                    it.imagePath == filePath
                }?.let {
                    photoList.remove(it)
                }
                downloadedPhotosAdapter.notifyDataSetChanged()
            }
        }
    }

    private val onDeleteOperationSelect = object : OnDeleteOperationSelect {
        override fun onDeleteButtonClick() {
            // The delete button acts as a two-step toggle. The first press enters selection mode
            // with every box unchecked and shows the count from downloadLocationList. A press
            // while the checkboxes are showing asks for confirmation.
            if (downloadedPhotosAdapter.isShowCheckBox) {
                showConfirmDeleteDialog()
            } else {
                downloadedPhotosAdapter.setAllChecked(false)
                downloadedPhotosAdapter.isShowCheckBox = true
                downloadFragment.downloadView.findViewById<CheckBox>(R.id.checkboxAll).apply {
                    visibility = View.VISIBLE
                    isChecked = false
                }
                downloadFragment.downloadView.findViewById<TextView>(R.id.lblTitle).text =
                    getString(R.string._selected, downloadedPhotosAdapter.downloadLocationList.size)
                downloadedPhotosAdapter.notifyDataSetChanged()
            }
        }

        override fun onAllSelect(isChecked: Boolean) {
            // The selection is rebuilt from scratch. For example, five photos with the box checked
            // give a title count of 5, and unchecking gives 0.
            downloadedPhotosAdapter.downloadLocationList.clear()
            if (isChecked) {
                photoList.forEach {
                    downloadedPhotosAdapter.downloadLocationList.add(it.imagePath)
                }
            }
            downloadedPhotosAdapter.isShowCheckBox = true
            downloadedPhotosAdapter.setAllChecked(isChecked)
            downloadedPhotosAdapter.notifyDataSetChanged()
            downloadFragment.downloadView.findViewById<TextView>(R.id.lblTitle).text =
                getString(R.string._selected, downloadedPhotosAdapter.downloadLocationList.size)
        }
    }

    private val onItemCheckedListener = object : OnItemCheckedListener {
        override fun onCheckBoxClick() {
            // Only the title count is refreshed here, read from the adapter's current
            // downloadLocationList.
            downloadFragment.downloadView.findViewById<TextView>(R.id.lblTitle).text =
                getString(R.string._selected, downloadedPhotosAdapter.downloadLocationList.size)
        }
    }

    private fun getPhotoList() {
        // The observer is bound to the view lifecycle. Each emission clears photoList and rebuilds
        // it from the new records, so earlier in-place edits are replaced by the database state.
        viewModel.downloadsList.observe(viewLifecycleOwner, Observer {
            downloadsList = it
            photoList.clear()
            preparePhotoList(downloadsList)
            downloadedPhotosAdapter.submitList(photoList)
        })
    }

    private fun preparePhotoList(downloadsList: List<Downloads>) {
        // Extensions are compared after upper-casing, so "a.jpg" and "b.Png" match, while "c.webp"
        // or a name with no extension is skipped.
        val extensions = arrayOf("JPG", "PNG","JPEG", "GIF")
        for (i in downloadsList.indices) {
            // A record with a null downloadLocation throws here and stops the rebuild partway
            // through.
            val file = File(downloadsList[i].downloadLocation!!)
            if (extensions.contains(file.extension.toUpperCase(Locale.getDefault()))) {
                photoList.add(
                    Photo(
                        file.name, file.absolutePath, String.format(
                            "%.2f MB",
                            file.length().toDouble() / 1024 / 1024
                        ), downloadsList[i].downloadFrom, downloadsList[i].downloadId
                    )
                )
            }
        }
    }

    private fun showConfirmDeleteDialog() {
        // With nothing checked, no dialog opens and the screen just leaves selection mode.
        if (downloadedPhotosAdapter.downloadLocationList.isEmpty()) {
            showSimpleView()
            return
        }
        // The dialog gets "this" for a single item and the count otherwise, for example "3" for
        // three checked photos.
        val title = if (downloadedPhotosAdapter.downloadLocationList.size == 1) "this" else downloadedPhotosAdapter.downloadLocationList.size.toString()
        val deleteThisTaskDialog = DeleteThisTaskDialog()
        val bundle = Bundle()
        bundle.putString("selected_task", title)
        deleteThisTaskDialog.arguments = bundle
        // Only the delete button acts. Cancel leaves selection mode and the checked items
        // unchanged.
        deleteThisTaskDialog.setOnButtonClick(object : ConfirmDeleteDialog.OnButtonClick {
            override fun onDeleteClick() {
                deletePhotos()
            }

            override fun onCancelClick() {
            }
        })
        deleteThisTaskDialog.show(childFragmentManager, deleteThisTaskDialog.javaClass.simpleName)
    }

    private fun deletePhotos() {
        // On the main thread, over a copy of the selection, which the screen resets at once.
        GlobalScope.launch(Dispatchers.Main) {
            // For each path, the database row, the Pump task and the file are removed. An
            // exception skips that item only, and the adapter is still refreshed.
            for (downloadLocation in downloadedPhotosAdapter.downloadLocationList.toList()) {
                try {
                    // The photo is looked up by path. If no photo has this path, the database row
                    // and the file are still removed, and photoList is left unchanged.
                    val photo = photoList.firstOrNull{
                        it.imagePath == downloadLocation
                    }
                    viewModel.deleteVideo(downloadLocation!!)
                    Pump.deleteById(photo?.imageDownloadedId)
                    File(downloadLocation).delete()
                    photo?.let {
                        photoList.remove(it)
                    }
                } catch (ignore: Exception) {
                }
            }
            downloadedPhotosAdapter.notifyDataSetChanged()
        }
        // This runs before the deletions, which are posted to the main thread.
        showSimpleView()
    }

    private fun showSimpleView() {
        // This resets the adapter and DownloadFragment's header together: checkboxes and the
        // select-all box are hidden, and the title goes back to the downloaded label.
        downloadedPhotosAdapter.isShowCheckBox = false
        downloadedPhotosAdapter.setAllChecked(false)
        downloadedPhotosAdapter.notifyDataSetChanged()
        downloadFragment.downloadView.findViewById<CheckBox>(R.id.checkboxAll).visibility = View.GONE
        downloadFragment.downloadView.findViewById<TextView>(R.id.lblTitle).text =
            getString(R.string.downloaded)
    }
}
