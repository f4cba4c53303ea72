// Stand-in for the Kotlin Android Extensions "synthetic" view accessors of dialog_youtube_restriction (the
// compiler plugin does not run on this Kotlin): each property looks its view up by id.
package kotlinx.android.synthetic.main.dialog_youtube_restriction.view

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import xvideos.pro.downloader.R

val View.imgClose: ImageView get() = findViewById(R.id.imgClose)
val View.linearDailymotion: LinearLayout get() = findViewById(R.id.linearDailymotion)
val View.linearVimeo: LinearLayout get() = findViewById(R.id.linearVimeo)
val View.linearTwitter: LinearLayout get() = findViewById(R.id.linearTwitter)
val View.linearTumbler: LinearLayout get() = findViewById(R.id.linearTumbler)
val View.linearShareChat: LinearLayout get() = findViewById(R.id.linearShareChat)
val View.linearFacebook: LinearLayout get() = findViewById(R.id.linearFacebook)
val View.linearInstagram: LinearLayout get() = findViewById(R.id.linearInstagram)
val View.linearTubidy: LinearLayout get() = findViewById(R.id.linearTubidy)
