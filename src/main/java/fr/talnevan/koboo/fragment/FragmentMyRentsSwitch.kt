/*
 * Shows two pages, books and rents, in a ViewPager2 that cannot be swiped, so only the tab
 * layout's selection listener changes the page. The starting page index comes from the
 * ARG_PAGER_INDEX_KEY argument. The tab at that index gets the selected text style at once and is
 * selected after the first layout pass. From then on, the listener swaps text styles between the
 * selected and unselected tabs and moves the pager. When the rents page is built, it receives the
 * rent-to-rate arguments passed to this fragment.
 */
package fr.talnevan.koboo.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.material.tabs.TabLayout
import com.jakewharton.rxbinding2.view.globalLayouts
import fr.talnevan.koboo.R
import kotlinx.android.synthetic.main.fragment_my_rents_switch.*

class FragmentMyRentsSwitch : AbstractFragment() {

    companion object {
        /**
         * The key holds a page index, and the two index constants serve both as tab positions and
         * as pager positions, so tab order and page order must match.
         */
        const val ARG_PAGER_INDEX_KEY = "ARG_PAGER_INDEX_KEY"
        const val ARG_PAGER_INDEX_MY_BOOKS = 0
        const val ARG_PAGER_INDEX_MY_RENTS = 1
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewpager.adapter = ScreenSlidePagerAdapter(this)
        // Swiping is off, so the page only follows tab selection.
        viewpager.isUserInputEnabled = false

        // With no arguments or no key, the index is 0, the books page; an index outside the tab
        // count makes getTabAt return null, so nothing is styled or selected.
        val indexPosition = arguments?.getInt(ARG_PAGER_INDEX_KEY, 0) ?: 0
        val tab = tab_layout.getTabAt(indexPosition)

        val tabView = ArrayList<View>()
        // This gathers every view under the tab whose text matches the tab label; only the
        // TextViews among them are restyled.
        tab?.view?.findViewsWithText(
            tabView,
            tab.text,
            View.FIND_VIEWS_WITH_TEXT
        )

        for (view in tabView) {
            if (view is TextView) {
                TextViewCompat.setTextAppearance(view, R.style.SelectedTabItem)
            }
        }

        tab_layout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabSelected(tab: TabLayout.Tab?) {
                val tabView = ArrayList<View>()
                tab?.view?.findViewsWithText(
                    tabView,
                    tab.text,
                    View.FIND_VIEWS_WITH_TEXT
                )
                for (view in tabView) {
                    if (view is TextView) {
                        TextViewCompat.setTextAppearance(view, R.style.SelectedTabItem)
                    }
                }

                // Tab positions other than 0 and 1 leave the current page as it is.
                when (tab?.position) {
                    ARG_PAGER_INDEX_MY_BOOKS -> viewpager.currentItem = ARG_PAGER_INDEX_MY_BOOKS
                    ARG_PAGER_INDEX_MY_RENTS -> viewpager.currentItem = ARG_PAGER_INDEX_MY_RENTS
                }
            }

            // The tab losing selection goes back to the plain TabItem style.
            override fun onTabUnselected(tab: TabLayout.Tab) {
                val tabView = ArrayList<View>()
                tab.view.findViewsWithText(
                    tabView,
                    tab.text,
                    View.FIND_VIEWS_WITH_TEXT
                )
                for (view in tabView) {
                    if (view is TextView) {
                        TextViewCompat.setTextAppearance(view, R.style.TabItem)
                    }
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }
        })
        //Setup when view is already displayed
        viewpager.globalLayouts().take(1).subscribe {
            // If the tab at the index is already the selected one, as tab 0 usually is,
            // onTabReselected runs instead of onTabSelected; the pager is already at 0, so nothing
            // is lost.
            tab?.select()
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_my_rents_switch

    private inner class ScreenSlidePagerAdapter(fragment: Fragment) :
        FragmentStateAdapter(fragment) {
        /**
         * This must match the number of tabs and the two index constants.
         */
        override fun getItemCount(): Int = 2

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                ARG_PAGER_INDEX_MY_BOOKS -> FragmentMyBooks()
                ARG_PAGER_INDEX_MY_RENTS -> {
                    val bundle = Bundle()
                    // The opinion is copied only when a rent id to rate is present; otherwise the
                    // rents page gets an empty bundle.
                    arguments?.getString("ARG_ID_RENT_TO_RATE")?.let { idRentToRate ->
                        bundle.putString("ARG_ID_RENT_TO_RATE", idRentToRate)
                        bundle.putString("ARG_OPINION", arguments?.getString("ARG_OPINION"))
                    }
                    val myRentFragment = FragmentMyRents()
                    myRentFragment.arguments = bundle
                    myRentFragment
                }
                else -> FragmentMyBooks()
            }
        }
    }
}
