/*
 * Shows a full-screen splash that fades the app icon in while it prunes stored download records,
 * then opens the next screen after two seconds. onCreate starts the cleanup observer, the fade and
 * the delayed navigation in that order. onStop finishes the activity, so the delayed callback
 * checks isFinishing before it navigates. Whether this is the first launch is kept in the default
 * shared preferences under "firstTime"; the first launch opens IntroActivity and every later
 * launch opens HowToUseDownloadActivity.
 */
package xvideos.pro.downloader

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.huxq17.download.Pump

import java.io.File

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import xvideos.pro.downloader.data.AppDatabase
import xvideos.pro.downloader.data.DownloadsRepo

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        removeUnUsedIdFromDownload()
        showAppIconWithAnimation()
        startHandler()
    }

    private fun showAppIconWithAnimation() {
        val fadeIn = AlphaAnimation(0.0f, 1.0f)
        fadeIn.duration = 1500L
        fadeIn.startOffset = 50L
        fadeIn.fillAfter = true
        findViewById<ImageView>(R.id.imgAppIcon).startAnimation(fadeIn)
    }

    private fun startHandler() {
        // Handler() with no looper argument uses the current thread's looper, which here is the
        // main thread. gotoNext therefore runs on the UI thread 2000 ms after onCreate, about 450
        // ms after the 50 ms offset plus the 1500 ms fade has ended.
        Handler().postDelayed(
            {
                gotoNext()
            }, 2000L
        )
    }

    override fun onStop() {
        super.onStop()
        finish()
    }

    private fun gotoNext() {
        // The splash finishes when the user leaves it, and then goes on to nothing.
        if (isFinishing) return
        val mPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        // A missing key reads as false, so the first run takes the intro branch and writes true
        // before it starts that screen; each later run reads true.
        val firstStart = mPrefs.getBoolean("firstTime", false)
        if (!firstStart) {
            mPrefs.edit().putBoolean("firstTime", true).apply()
            startActivity(Intent(this, IntroActivity::class.java))

        } else {
            startActivity(Intent(this, HowToUseDownloadActivity::class.java))
        }
    }

    // Drops download records whose files no longer exist on disk
    private fun removeUnUsedIdFromDownload() {
        val downloadsDao = AppDatabase.getInstance(this).downloadsDao()
        val downloadsRepo = DownloadsRepo.getInstance(downloadsDao)
        // The observer is bound to this activity's lifecycle, so it stops receiving lists once the
        // splash is destroyed; each emitted list is scanned in full.
        downloadsRepo.getDownloads().observe(this, androidx.lifecycle.Observer {
            for (itemDownloadData in it) {
                val downloadedFile = File(itemDownloadData.downloadLocation!!)
                if (!downloadedFile.exists()) {
                    Pump.deleteById(itemDownloadData.downloadId)
                    // The repository delete is launched in GlobalScope, so it is not cancelled
                    // when this activity finishes; Pump.deleteById has already run on the
                    // observer's thread.
                    GlobalScope.launch {
                        downloadsRepo.deleteDownload(itemDownloadData.downloadLocation!!)
                    }
                }
            }
        })
    }

}
