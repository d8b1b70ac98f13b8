/*
 * Supplies a two-page fragment pager in which position 0 returns one cached main statistics
 * fragment and position 1 returns one cached secondary fragment, each created lazily on first use.
 * configure() pushes gauge, value and top-games settings into both fragments and gives each the
 * same delegate. A fragment whose view is not ready yet can then call that delegate back and be
 * configured again.
 */
package org.sydevio.retrogamecollector.ui.more

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class MorePagerAdapter(val context: Context, fragmentManager: FragmentManager,
                       val delegate: MorePagerAdapterDelegate):
    FragmentPagerAdapter(fragmentManager) {

    /**
     * The order of this list fixes the position mapping and its size is the page count, so a new
     * entry also needs a branch in getItem.
     */
    private val pages = listOf(PageIdentifier.Main, PageIdentifier.Secondary)

    /**
     * Lazy and shared by getItem() and configure(), so both use the same instance; configure() may
     * create the fragment before the pager asks for it.
     */
    private val mainFragment: MainStatisticsFragment by lazy {
        MainStatisticsFragment()
    }
    private val secondaryFragment: SecondaryStatisticsFragment by lazy {
        SecondaryStatisticsFragment()
    }

    override fun getItem(position: Int): Fragment {
        val identifier = pages[position]

        val fragment =  when (identifier) {
            PageIdentifier.Main -> mainFragment
            PageIdentifier.Secondary -> secondaryFragment
        }
        return fragment
    }

    override fun getCount(): Int = pages.count()

    fun configure(gaugeConfig: PGGaugeView.PGGaugeConfig,
                  valuesConfig: Map<MoreFragmentViewModel.ValueInfoType, CollectionValueView.Config>,
                  topGamesFragmentViewModel: TopGamesFragmentViewModel
    ) {
        // Map lookups return null for any type missing from valuesConfig, and those nulls are
        // passed on unchanged to the fragments.
        mainFragment.configure(
            gaugeConfig,
            valuesConfig[MoreFragmentViewModel.ValueInfoType.All],
            valuesConfig[MoreFragmentViewModel.ValueInfoType.Wanted],
            topGamesFragmentViewModel,
            delegate
        )
        secondaryFragment.configure(
            valuesConfig[MoreFragmentViewModel.ValueInfoType.Games],
            valuesConfig[MoreFragmentViewModel.ValueInfoType.Hardware],
            valuesConfig[MoreFragmentViewModel.ValueInfoType.Consoles],
            valuesConfig[MoreFragmentViewModel.ValueInfoType.Controllers],
            valuesConfig[MoreFragmentViewModel.ValueInfoType.Accessories],
            delegate
        )
    }

    private enum class PageIdentifier {
        Main, Secondary
    }
}
