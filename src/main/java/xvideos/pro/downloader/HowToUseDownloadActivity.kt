/*
 * Inflates the how-to-use layout; Start opens MainActivity and then finishes this activity, so
 * Back from there does not come back to this page.
 */
package xvideos.pro.downloader

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

/** Shows how to download a video; Start leads on to MainActivity. */
class HowToUseDownloadActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_how_to_use)
        findViewById<Button>(R.id.btnStart).setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }
}
