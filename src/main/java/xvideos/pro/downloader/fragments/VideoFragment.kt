/*
 * Lists downloaded video files and deletes them, either one at a time or as a checked selection.
 * Once storage permission is granted, either directly or through MainActivity's callback, it
 * observes the view model's download records. It turns each record with a video extension into a
 * Video and gives the list to the adapter. The delete button in DownloadFragment drives a two-step
 * selection mode through onDeleteOperationSelect. videoList and the adapter's downloadLocationList
 * are shared by every handler, and the companion downloadFragment must be assigned before any
 * handler or onPause reads its downloadView.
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import xvideos.pro.downloader.MainActivity
import xvideos.pro.downloader.R
import xvideos.pro.downloader.adapters.DownloadedVideoAdapter
import xvideos.pro.downloader.data.Downloads
import xvideos.pro.downloader.databinding.FragmentVideoBinding
import xvideos.pro.downloader.dialogs.ConfirmDeleteDialog
import xvideos.pro.downloader.dialogs.DeleteThisTaskDialog
import xvideos.pro.downloader.interfaces.OnAdapterItemClick
import xvideos.pro.downloader.interfaces.OnDeleteOperationSelect
import xvideos.pro.downloader.interfaces.OnItemCheckedListener
import xvideos.pro.downloader.model.Video
import xvideos.pro.downloader.objects.InjectorUtils
import xvideos.pro.downloader.viewmodels.DownloadsViewModel
import java.io.File
import java.util.Locale

class VideoFragment : Fragment() {

    private lateinit var binding: FragmentVideoBinding
    internal lateinit var downloadedVideoAdapter: DownloadedVideoAdapter
    private var downloadsList: List<Downloads> = emptyList()
    /**
     * Rebuilt from scratch on every emission of the observed list and shrunk by the delete
     * handlers; click positions index into it.
     */
    internal var videoList = mutableListOf<Video>()
    companion object {
        // Accessing this before it is assigned throws UninitializedPropertyAccessException; its
        // downloadView holds the shared checkboxAll and lblTitle views that this fragment
        // rewrites.
        lateinit var downloadFragment: DownloadFragment
    }

    /**
     * Lets MainActivity pass permission results back to this fragment, which keeps the request
     * code it asked with.
     */
    interface OnRequestPermissionsResult {
        fun onResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)
    }

    /**
     * Created lazily on first access, with the factory from InjectorUtils, and scoped to this
     * fragment.
     */
    internal val viewModel by viewModels<DownloadsViewModel> {
        InjectorUtils.provideDownloadsViewModelFactory(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentVideoBinding.inflate(LayoutInflater.from(context), container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter is created here, so the lateinit is only safe to use from this point on;
        // onPause relies on that.
        downloadedVideoAdapter = DownloadedVideoAdapter(requireContext())
        binding.recyclerVideos.adapter = downloadedVideoAdapter

        // get videos list
        checkPermission()

        // set listeners
        setListener()
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen drops selection mode, so returning shows the plain list and the
        // "downloaded" title.
        showSimpleView()
    }

    private fun setListener() {

        // Registered on a static field of DownloadFragment, so its delete button acts on whichever
        // VideoFragment last ran setListener.
        DownloadFragment.onVideoDeleteOperationSelect = onDeleteOperationSelect

        /**
         * set click listener here to
         * change activity title with
         * selected task count
         */
        downloadedVideoAdapter.setOnItemCheckedListener(onItemCheckedListener)

        /**
         * set callback to recyclerview item click
         */
        downloadedVideoAdapter.setOnAdapterItemClick(onAdapterItemClick)
    }

    private fun checkPermission() {
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // permission not granted, request it through the activity
            (activity as MainActivity).setOnRequestPermissionsResultCustom(onRequestPermissionsResult)
            // The request code 101 must match the check in onRequestPermissionsResult, or the list
            // never loads after a grant.
            ActivityCompat.requestPermissions(
                activity!!,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                101
            )
        } else {
            getVideoList()
        }
    }

    /**
     * this will be called to set
     * videos list to recycler adapter
     */
    private fun getVideoList() {
        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed; each emission
        // clears both lists before rebuilding.
        viewModel.downloadsList.observe(viewLifecycleOwner, Observer {
            downloadsList = it
            videoList.clear()
            downloadedVideoAdapter.videoList.clear()
            getVideoData(it)
            downloadedVideoAdapter.setVideoList(videoList)
            downloadedVideoAdapter.submitList(videoList)
        })
    }

    private fun getVideoData(downloadsList: List<Downloads>) {
        // Matched after uppercasing: "clip.mp4" gives "MP4" and is kept, "clip.webm" gives "WEBM"
        // and a file with no extension gives "", and both are skipped.
        val extension = arrayOf("AVI", "WMV", "MOV", "MKV", "MP4")

        for (i in downloadsList.indices) {
            // A record with a null downloadLocation throws here and aborts the rebuild for that
            // emission.
            val file = File(downloadsList[i].downloadLocation!!)

            val ext = file.extension.toUpperCase(Locale.getDefault())

            if (extension.contains(ext)) {
                videoList.add(
                    Video(file.name,
                        file.absolutePath,
                        String.format(
                            "%.2f MB",
                            (file.length() / 1024.0) / 1024.0
                        ), downloadsList[i].downloadFrom, downloadsList[i].downloadId)
                )
            }
        }
    }

    private val onRequestPermissionsResult =
        object : OnRequestPermissionsResult {
            override fun onResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
                if (requestCode == 101) {
                    // Only the first result is checked; if it is denied, or the prompt was dismissed
                    // with no result, the list is not loaded.
                    if (permissions.firstOrNull() == Manifest.permission.WRITE_EXTERNAL_STORAGE &&
                        grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
                    ) {
                        getVideoList()
                    }
                }
            }
        }

    private val onDeleteOperationSelect =
        object : OnDeleteOperationSelect {
            // The same button has two steps: the first press enters selection mode, and a second
            // press while checkboxes are shown asks for confirmation.
            override fun onDeleteButtonClick() {

                if (downloadedVideoAdapter.isShowCheckBox) {
                    showConfirmDeleteDialog()
                } else {
                    // Entering selection mode shows the boxes unchecked and puts the current
                    // selection count in the shared title.
                    downloadedVideoAdapter.setAllChecked(false)
                    downloadedVideoAdapter.isShowCheckBox = true
                    val checkBoxAll =
                        downloadFragment.downloadView.findViewById<CheckBox>(R.id.checkboxAll)
                    checkBoxAll.visibility = View.VISIBLE
                    checkBoxAll.isChecked = false
                    downloadFragment.downloadView.findViewById<TextView>(R.id.lblTitle).text = getString(R.string._selected, downloadedVideoAdapter.downloadLocationList.size)
                    downloadedVideoAdapter.notifyDataSetChanged()
                }
            }

            override fun onAllSelect(isChecked: Boolean) {
                // The selection is rebuilt rather than toggled, so unchecking "all" leaves it
                // empty and checking it holds every path in videoList.
                downloadedVideoAdapter.downloadLocationList.clear()
                if (isChecked) {
                    for (video in videoList) {
                        downloadedVideoAdapter.downloadLocationList.add(video.videoPath)
                    }
                }
                downloadedVideoAdapter.isShowCheckBox = true
                downloadedVideoAdapter.setAllChecked(isChecked)
                downloadedVideoAdapter.notifyDataSetChanged()
                downloadFragment.downloadView.findViewById<TextView>(R.id.lblTitle).text = getString(R.string._selected, downloadedVideoAdapter.downloadLocationList.size)
            }
        }

    private val onItemCheckedListener =
        object : OnItemCheckedListener {
            // The title shows the selection size as it stands when the adapter calls back.
            override fun onCheckBoxClick() {
                downloadFragment.downloadView.findViewById<TextView>(R.id.lblTitle).text = getString(R.string._selected, downloadedVideoAdapter.downloadLocationList.size)
            }
        }

    private val onAdapterItemClick =
        object : OnAdapterItemClick {
            override fun onClick(position: Int) {
                // first delete video
                // Starts at once on the main thread, where the observer rebuilds videoList, so the
                // position indexes the list that was tapped; the database call leaves it by itself.
                GlobalScope.launch(Dispatchers.Main.immediate) {
                    // The path is read before anything is removed; a position outside videoList
                    // throws IndexOutOfBoundsException inside the coroutine.
                    val path = videoList[position].videoPath
                    try {
                        // A failure in the Pump task removal is ignored, so the file and the
                        // database record are still deleted.
                        Pump.deleteById(videoList[position].videoDownloadedId)
                    } catch (ignore: Exception) {
                    }
                    File(path!!).delete()
                    viewModel.deleteVideo(path)
                    // The item is removed by path rather than by position, so the removal matches
                    // the file that was deleted.
                    videoList.find { it.videoPath == path }?.let {
                        videoList.remove(it)
                    }
                    downloadedVideoAdapter.notifyDataSetChanged()
                }
            }
        }

    private fun showConfirmDeleteDialog() {
        // With nothing checked, a second press just leaves selection mode and shows no dialog.
        if (downloadedVideoAdapter.downloadLocationList.isEmpty()) {
            showSimpleView()
        } else {
            // The dialog text gets "this" for one item and the number otherwise, e.g. 3 gives "3",
            // passed as "selected_task".
            val count = if(downloadedVideoAdapter.downloadLocationList.size == 1) "this" else downloadedVideoAdapter.downloadLocationList.size.toString()
            val dialog = DeleteThisTaskDialog()
            val args = Bundle()
            args.putString("selected_task", count)
            dialog.arguments = args
            dialog.setOnButtonClick(object : ConfirmDeleteDialog.OnButtonClick {
                override fun onDeleteClick() {
                    deleteVideos()
                }

                override fun onCancelClick() {}
            })
            // Shown on childFragmentManager, so the dialog and its delete callback belong to this
            // fragment.
            dialog.show(childFragmentManager, dialog::class.java.simpleName)
        }
    }

    private fun deleteVideos() {
        // On the main thread, over a copy of the selection, which the screen resets at once.
        GlobalScope.launch(Dispatchers.Main) {
            // An exception skips that path only, and the adapter is still refreshed below.
            for (videoPath in downloadedVideoAdapter.downloadLocationList.toList()) {
                try {
                    val video = videoList.find { it.videoPath == videoPath }
                    // For each path the database record goes first, then the Pump task, then the
                    // file; if the path is not in videoList, video is null and Pump receives a
                    // null id.
                    viewModel.deleteVideo(videoPath!!)
                    Pump.deleteById(video?.videoDownloadedId)
                    File(videoPath).delete()
                    video?.let {
                        videoList.remove(it)
                    }
                } catch (ignore: Exception) {}
            }
            downloadedVideoAdapter.notifyDataSetChanged()
        }
        // Runs before the deletion, which is posted to the main thread.
        showSimpleView()
    }

    /**
     * Resets the selection state shared with DownloadFragment: the boxes are hidden and unchecked,
     * checkboxAll is hidden and the title returns to "downloaded".
     */
    private fun showSimpleView() {
        downloadedVideoAdapter.isShowCheckBox = false
        downloadedVideoAdapter.setAllChecked(false)
        downloadedVideoAdapter.notifyDataSetChanged()
        downloadFragment.downloadView.findViewById<CheckBox>(R.id.checkboxAll).visibility = View.GONE
        downloadFragment.downloadView.findViewById<TextView>(R.id.lblTitle).text = getString(R.string.downloaded)
    }
}
