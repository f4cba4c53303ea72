/*
 * Animates intro pages while the pager scrolls. The position is 0 for the centred page and ±1 for
 * a page one width away, so each fade uses 1 − |position| and each slide scales the page width by
 * position.
 */
package xvideos.pro.downloader.adapters

import android.view.View
import androidx.viewpager.widget.ViewPager
import xvideos.pro.downloader.R

class IntroPageTransformer : ViewPager.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        // Every page's tag must already hold an Int index, or this cast throws.
        val pagePosition = page.tag as Int
        val pageWidth = page.width
        val pageWidthTimesPosition = pageWidth * position
        val absolutePosition = Math.abs(position)
        
        
        page.findViewById<View>(R.id.lblPageNumber).alpha = 1.0f - absolutePosition
        
        
        page.findViewById<View>(R.id.lblDescription).apply {
            // For example, at position 0.5 on a 1080 px page the description moves up 270 px and
            // is half transparent.
            translationY = -pageWidthTimesPosition / 2f
            alpha = 1f - absolutePosition
        }

        
        page.findViewById<View>(R.id.imgIntroImage).apply {
            // Only the page tagged 0 moves and fades its image, sliding it 1.5 times the page
            // offset.
            if (pagePosition == 0) {
                translationX = -pageWidthTimesPosition * 1.5f
                alpha = 1f - absolutePosition
            }
        }

    }
}
