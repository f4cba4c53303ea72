/*
 * Builds a ViewPager with one page per string in intro_descriptions, each page showing its 1-based
 * number and its text, and IntroPageTransformer animating the swipes. The Next button moves ahead
 * one page until the last page, and there it finishes. MainActivity is started first only when
 * this activity is the task's root, which separates the first-launch case from the case where it
 * was opened over another activity.
 */
package xvideos.pro.downloader

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import xvideos.pro.downloader.adapters.IntroPageTransformer

/**
 * The intro pages. Its button turns the pages, then leads on to MainActivity; opened from Settings it
 * just returns there.
 */
class IntroActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)
        val descriptions = resources.getStringArray(R.array.intro_descriptions)
        val viewPager = findViewById<ViewPager>(R.id.viewPagerIntro)
        viewPager.setPageTransformer(false, IntroPageTransformer())
        viewPager.adapter = object : PagerAdapter() {
            override fun getCount() = descriptions.size

            // The page view itself is the key object, because instantiateItem returns it.
            override fun isViewFromObject(view: View, any: Any) = view === any

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val page = LayoutInflater.from(container.context).inflate(R.layout.item_intro, container, false)
                page.tag = position
                // Positions start at 0, so the first page reads 1.
                page.findViewById<TextView>(R.id.lblPageNumber).text = (position + 1).toString()
                page.findViewById<TextView>(R.id.lblDescription).text = descriptions[position]
                container.addView(page)
                return page
            }

            override fun destroyItem(container: ViewGroup, position: Int, any: Any) = container.removeView(any as View)
        }
        findViewById<Button>(R.id.btnNext).setOnClickListener {
            // With 3 descriptions, clicks at items 0 and 1 move ahead and the click at item 2
            // leaves.
            if (viewPager.currentItem < descriptions.size - 1) {
                viewPager.currentItem = viewPager.currentItem + 1
            } else {
                if (isTaskRoot) startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }
    }
}
