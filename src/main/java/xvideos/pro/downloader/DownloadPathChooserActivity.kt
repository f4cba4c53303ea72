/*
 * Lets the user walk folders from the external storage root and save the folder on screen as the
 * settings row's downloadLocation. showFolder keeps currentFolder and the list in step: row 0 is
 * "..", and each later row comes from folders() in name order, so row n is folders()[n - 1].
 * Choose reads the settings row, sets the path, writes the row back in a coroutine and then
 * finishes.
 */
package xvideos.pro.downloader

import android.os.Bundle
import android.os.Environment
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.launch
import xvideos.pro.downloader.data.AppDatabase
import xvideos.pro.downloader.data.SettingRepo

/**
 * Browses folders from the storage root; Choose stores the shown folder as the download folder.
 */
class DownloadPathChooserActivity : AppCompatActivity() {
    private lateinit var currentFolder: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download_path_chooser)
        val listFolders = findViewById<ListView>(R.id.listFolders)
        // At the root parentFile is null, so ".." shows the same folder again.
        listFolders.setOnItemClickListener { _, _, position, _ ->
            showFolder(if (position == 0) currentFolder.parentFile ?: currentFolder else folders()[position - 1])
        }
        findViewById<Button>(R.id.btnChoose).setOnClickListener {
            val settingRepo = SettingRepo.getInstance(AppDatabase.getInstance(this).settingDao())
            lifecycleScope.launch {
                settingRepo.update(settingRepo.get().apply { downloadLocation = currentFolder.path })
                finish()
            }
        }
        showFolder(Environment.getExternalStorageDirectory())
    }

    /**
     * A folder that cannot be listed gives null from listFiles, which shows as no subfolders.
     */
    private fun folders() = currentFolder.listFiles { file -> file.isDirectory }.orEmpty().sortedBy { it.name }

    private fun showFolder(folder: File) {
        currentFolder = folder
        findViewById<TextView>(R.id.lblCurrentPath).text = folder.path
        findViewById<ListView>(R.id.listFolders).adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_1, listOf("..") + folders().map { it.name })
    }
}
