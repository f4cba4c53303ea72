/*
 * Defines one list adapter shared by the downloaded video, photo and other-file lists, and the
 * pager for their three tabs. Each subclass only turns an item into a four-slot array of name,
 * path, size and source page, and names the static OnNeedToChangeFragment to call; the base class
 * binds rows from that array. Selection state is kept in downloadLocationList, which holds paths,
 * and in isAllChecked, and bind reads both so that recycled rows show the right checkbox.
 */
package xvideos.pro.downloader.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import xvideos.pro.downloader.R
import xvideos.pro.downloader.fragments.HomeFragment
import xvideos.pro.downloader.fragments.OthersFragment
import xvideos.pro.downloader.fragments.PhotosFragment
import xvideos.pro.downloader.fragments.VideoFragment
import xvideos.pro.downloader.interfaces.OnAdapterItemClick
import xvideos.pro.downloader.interfaces.OnItemCheckedListener
import xvideos.pro.downloader.interfaces.OnNeedToChangeFragment
import xvideos.pro.downloader.model.Photo
import xvideos.pro.downloader.model.Video

/**
 * A list of downloaded files: name, size and source page per row. Its delete icon goes to onAdapterItemClick;
 * in selection mode a checkbox adds or removes the file's path in downloadLocationList; the source page opens
 * in the browser.
 */
abstract class DownloadedFilesAdapter<T : Any>(private val context: Context) :
    ListAdapter<T, DownloadedFilesAdapter<T>.ViewHolder>(object : DiffUtil.ItemCallback<T>() {
        /**
         * Identity and contents both use equals, so DiffUtil never reports a row as changed: an
         * unequal item is removed and then inserted.
         */
        override fun areItemsTheSame(oldItem: T, newItem: T) = oldItem == newItem

        @SuppressLint("DiffUtilEquals")
        override fun areContentsTheSame(oldItem: T, newItem: T) = oldItem == newItem
    }) {
    // Holds the paths (slot 1 of fileOf) of the checked rows, in the order they were clicked.
    val downloadLocationList: MutableList<String?> = mutableListOf()
    /** Entering selection mode starts with nothing selected. */
    var isShowCheckBox = false
        set(value) {
            // Only the switch from off to on clears the list; setting it on again while it is
            // already on keeps the picks.
            if (value && !field) downloadLocationList.clear()
            field = value
        }
    // While this is true every row binds as checked, even rows whose paths are not in
    // downloadLocationList; unchecking any row sets it to false.
    private var isAllChecked = false
    private var onItemCheckedListener: OnItemCheckedListener? = null
    private var onAdapterItemClick: OnAdapterItemClick? = null

    /** The file's name, path, size and source page. */
    protected abstract fun fileOf(item: T): Array<String?>

    // Each subclass returns its own companion's listener, so the three lists can open the browser
    // in different ways.
    protected abstract fun onNeedToChangeFragment(): OnNeedToChangeFragment?

    fun setAllChecked(isAllChecked: Boolean) {
        this.isAllChecked = isAllChecked
    }

    fun setOnItemCheckedListener(onItemCheckedListener: OnItemCheckedListener) {
        this.onItemCheckedListener = onItemCheckedListener
    }

    fun setOnAdapterItemClick(onAdapterItemClick: OnAdapterItemClick) {
        this.onAdapterItemClick = onAdapterItemClick
    }

    /** A copy is submitted, so the same list changed and submitted again still shows. */
    override fun submitList(list: List<T>?) = super.submitList(list?.toList())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_downloaded, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(fileOf(getItem(position)))

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val checkboxSelect: CheckBox = itemView.findViewById(R.id.checkboxSelect)
        // Empty until bind; the listeners in init read it at click time, so a recycled holder acts
        // on its current row.
        private var file: Array<String?> = emptyArray()

        init {
            itemView.findViewById<View>(R.id.imgDeleteItem).setOnClickListener {
                // adapterPosition can be NO_POSITION (-1) while the row is being removed, and the
                // listener receives it unchanged.
                onAdapterItemClick?.onClick(adapterPosition)
            }
            checkboxSelect.setOnClickListener {
                if (checkboxSelect.isChecked) {
                    downloadLocationList.add(file[1])
                } else {
                    downloadLocationList.remove(file[1])
                    // A single uncheck ends select-all, so later binds show only the listed paths.
                    isAllChecked = false
                }
                onItemCheckedListener?.onCheckBoxClick()
            }
            itemView.findViewById<View>(R.id.lblDownloadFrom).setOnClickListener {
                // Stores the address for the browser, then asks the host to switch to it; with no
                // listener set, only the address is stored.
                HomeFragment.setExternalLink(file[3])
                onNeedToChangeFragment()?.changeFragment()
            }
        }

        fun bind(file: Array<String?>) {
            this.file = file
            itemView.findViewById<TextView>(R.id.lblFileName).text = file[0]
            itemView.findViewById<TextView>(R.id.lblFileSize).text = file[2]
            itemView.findViewById<TextView>(R.id.lblDownloadFrom).text = file[3]
            checkboxSelect.visibility = if (isShowCheckBox) View.VISIBLE else View.GONE
            // Rows that share a path are checked together, since the match is by path.
            checkboxSelect.isChecked = isAllChecked || downloadLocationList.contains(file[1])
        }
    }
}

class DownloadedVideoAdapter(context: Context) : DownloadedFilesAdapter<Video>(context) {
    /**
     * Filled only by setVideoList, which appends: calling it twice keeps both lists. It is
     * separate from the list submitted to the adapter.
     */
    val videoList: MutableList<Video> = mutableListOf()

    fun setVideoList(videoList: MutableList<Video>) {
        this.videoList.addAll(videoList)
    }

    override fun fileOf(item: Video) = arrayOf(item.videoName, item.videoPath, item.videoSize, item.downloadFrom)

    override fun onNeedToChangeFragment() = onNeedToChangeFragment

    companion object {
        var onNeedToChangeFragment: OnNeedToChangeFragment? = null
    }
}

class DownloadedPhotosAdapter(context: Context) : DownloadedFilesAdapter<Photo>(context) {
    override fun fileOf(item: Photo) = arrayOf(item.imageName, item.imagePath, item.imageSize, item.downloadFrom)

    override fun onNeedToChangeFragment() = onNeedToChangeFragment

    companion object {
        var onNeedToChangeFragment: OnNeedToChangeFragment? = null
    }
}

/** The files that are neither videos nor photos, listed as Video rows. */
class DownloadedOthersAdapter(context: Context) : DownloadedFilesAdapter<Video>(context) {
    override fun fileOf(item: Video) = arrayOf(item.videoName, item.videoPath, item.videoSize, item.downloadFrom)

    override fun onNeedToChangeFragment() = onNeedToChangeFragment

    companion object {
        var onNeedToChangeFragment: OnNeedToChangeFragment? = null
    }
}

class DownloadedPagerAdapter(fragmentManager: FragmentManager) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    /**
     * Three fixed tabs; only the tab on screen is resumed, as
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT sets.
     */
    override fun getCount() = 3

    /**
     * Any position above 1 gives OthersFragment.
     */
    override fun getItem(position: Int): Fragment = when (position) {
        0 -> VideoFragment()
        1 -> PhotosFragment()
        else -> OthersFragment()
    }

    /**
     * The titles are fixed English strings; a position above 2 throws
     * ArrayIndexOutOfBoundsException.
     */
    override fun getPageTitle(position: Int): CharSequence =
        arrayOf("Videos", "Photos", "Others")[position]
}
