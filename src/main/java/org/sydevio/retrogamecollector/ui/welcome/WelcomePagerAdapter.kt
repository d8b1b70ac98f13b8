/*
 * Supplies the three fixed welcome pages to a ViewPager. Each page is built as a fresh fragment
 * together with its view model. The two intro pages share one fragment class and differ only by
 * identifier. Only the login page receives the delegate and the optional collectorApp.
 */
package org.sydevio.retrogamecollector.ui.welcome

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import org.sydevio.retrogamecollector.model.CollectorApp

class WelcomePagerAdapter(val context: Context, val collectorApp: CollectorApp?, fragmentManager: FragmentManager, val delegate: WelcomeLoginFragmentDelegate) : FragmentPagerAdapter(fragmentManager) {

    private enum class PageIdentifier {
        Welcome, OnlineInfo, Login
    }

    /**
     * The list order sets the pager positions: Welcome is 0 and Login is 2. getCount is derived
     * from the same list, so adding a page here also extends the count.
     */
    private val pages: List<PageIdentifier> = listOf(PageIdentifier.Welcome, PageIdentifier.OnlineInfo, PageIdentifier.Login)

    override fun getItem(position: Int): Fragment {
        return when (pages[position]) {
            PageIdentifier.Welcome -> WelcomeIntroFragment().apply {
                configure(WelcomeIntroFragmentViewModel(this@WelcomePagerAdapter.context, WelcomeIntroFragmentViewModel.Identifier.Welcome))
            }
            PageIdentifier.OnlineInfo -> WelcomeIntroFragment().apply {
                configure(WelcomeIntroFragmentViewModel(this@WelcomePagerAdapter.context, WelcomeIntroFragmentViewModel.Identifier.OnlineInfo))
            }
            PageIdentifier.Login -> WelcomeLoginFragment().apply {
                // The delegate is attached before configure, so the fragment already has it when
                // it receives its view model.
                this.delegate = this@WelcomePagerAdapter.delegate
                configure(WelcomeLoginFragmentViewModel(this@WelcomePagerAdapter.context, collectorApp))
            }
        }
    }

    override fun getCount() = pages.size

}
