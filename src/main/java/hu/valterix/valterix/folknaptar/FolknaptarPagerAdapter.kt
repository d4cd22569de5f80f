/*
 * Supplies the three event tabs (list, calendar and map) to a ViewPager. Each tab fragment is
 * created on first request and kept in a field, so later getItem calls for that position return
 * the same instance. The list tab is wired to the main activity's allEventsAdapter. Titles come
 * from string resources, and the tab count is fixed by the constructor.
 */
package hu.valterix.valterix.folknaptar

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import hu.valterix.valterix.R
import hu.valterix.valterix.main.ValterixMain

/**
 * fm is force-unwrapped. mNumOfTabs is returned unchanged by getCount and is not checked against
 * the three known positions.
 */
class FolknaptarPagerAdapter(
    fm: FragmentManager?,
    // Count number of tabs
    private val mNumOfTabs: Int,
    var valterixMain: ValterixMain?
) : FragmentPagerAdapter(fm!!) {
    /**
     * Cached tab instances, null until getItem first asks for their position.
     */
    private var tab1: FolknaptarListFragment? = null
    private var tab2: FolknaptarCalendarFragment? = null
    private var tab3: FolknaptarMapFragment? = null
    override fun getItem(position: Int): Fragment {
        when (position) {
            0 -> {
                if (tab1 == null) {
                    val listFragment = FolknaptarListFragment()
                    // The list tab shares the main activity's allEventsAdapter. valterixMain must
                    // be set before the first call.
                    listFragment.setAdapter(valterixMain!!.allEventsAdapter)
                    tab1 = listFragment
                }
                return tab1!!
            }
            1 -> {
                if (tab2 == null) {
                    tab2 = FolknaptarCalendarFragment()
                }
                return tab2!!
            }
            2 -> {
                if (tab3 == null) {
                    tab3 = FolknaptarMapFragment()
                }
                return tab3!!
            }
            else -> {
                // Any position outside 0 to 2, for example 3 when mNumOfTabs is 4, returns the
                // same list fragment as position 0.
                if (tab1 == null) {
                    val listFragment = FolknaptarListFragment()
                    listFragment.setAdapter(valterixMain!!.allEventsAdapter)
                    tab1 = listFragment
                }
                return tab1!!
            }
        }
    }

    /**
     * Titles come from the static ValterixMain, which must be non-null. Unknown positions get
     * "tab".
     */
    override fun getPageTitle(position: Int): CharSequence {
        when (position) {
            0 -> return ValterixMain.valterixMain!!.getString(R.string.list)
            1 -> return ValterixMain.valterixMain!!.getString(R.string.calendar)
            2 -> return ValterixMain.valterixMain!!.getString(R.string.map)
        }
        return "tab"
    }

    /**
     * Pages beyond index 2 all show the shared list fragment and the title "tab".
     */
    override fun getCount(): Int {
        return mNumOfTabs
    }

}
