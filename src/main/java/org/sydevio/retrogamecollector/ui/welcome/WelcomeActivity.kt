/*
 * Hosts a three-step welcome pager and keeps a row of three step buttons in sync with the visible
 * page. onCreate reads an optional CollectorApp from the launching intent and passes it to
 * WelcomePagerAdapter, along with the fragment manager and the activity itself. It routes page
 * changes and button taps so that both end up in updateProgressBar. The activity is also the login
 * fragment's delegate and finishes on either logon or cancel.
 */
package org.sydevio.retrogamecollector.ui.welcome

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.joanzapata.iconify.widget.IconButton
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.util.PGFadingViewPagerTransformer
import org.sydevio.retrogamecollector.util.objectFor

class WelcomeActivity : AppCompatActivity(),
        WelcomeLoginFragmentDelegate {

    /**
     * Starts at -1 so the first updateProgressBar(0) call is never skipped by the repeat guard.
     */
    private var lastIndex = -1

    companion object {
        const val inputCollectorApp = "collectorApp"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        // Because of the safe cast, collectorApp is null whenever the extra is not a CollectorApp.
        val collectorApp = intent.objectFor(inputCollectorApp) as? CollectorApp

        findViewById<ViewPager>(R.id.viewPager).adapter =  WelcomePagerAdapter(this, collectorApp, supportFragmentManager, this)
        findViewById<ViewPager>(R.id.viewPager).setPageTransformer(false, PGFadingViewPagerTransformer())
        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }
            override fun onPageScrollStateChanged(state: Int) { }

            override fun onPageSelected(position: Int) {
                updateProgressBar(position)
            }
        })

        // Taps only move the pager; the onPageSelected call that follows updates the highlight.
        findViewById<IconButton>(R.id.stepAButton).setOnClickListener {
            findViewById<ViewPager>(R.id.viewPager).currentItem = 0
        }
        findViewById<IconButton>(R.id.stepBButton).setOnClickListener {
            findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        }
        findViewById<IconButton>(R.id.stepCButton).setOnClickListener {
            findViewById<ViewPager>(R.id.viewPager).currentItem = 2
        }

        // Needed because the pager's initial page does not trigger onPageSelected.
        updateProgressBar(0)
    }

    private fun updateProgressBar(index: Int) {
        if (lastIndex == index) {
            return
        }
        lastIndex = index

        // Only the button matching index gets the gradient, so index 1 highlights stepB and clears
        // A and C; an index outside 0..2 leaves all three blank.
        val drawable = resources.getDrawable(R.drawable.selection_gradient)
        val sectionBackgroundColor = resources.getColor(R.color.transparent)
        findViewById<IconButton>(R.id.stepAButton).setBackgroundColor(sectionBackgroundColor)
        findViewById<IconButton>(R.id.stepBButton).setBackgroundColor(sectionBackgroundColor)
        findViewById<IconButton>(R.id.stepCButton).setBackgroundColor(sectionBackgroundColor)

        findViewById<IconButton>(R.id.stepAButton).background = if (index == 0) drawable else null
        findViewById<IconButton>(R.id.stepBButton).background = if (index == 1) drawable else null
        findViewById<IconButton>(R.id.stepCButton).background = if (index == 2) drawable else null
    }

    override fun didLogon() {
        finish()
    }

    override fun didTapCancelOnLogonScreen() {
        finish()
    }

}
