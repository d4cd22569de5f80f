/*
 * Hosts a tabbed pager screen and installs the app-wide search action in the options menu.
 * onCreate turns on the options menu, so onCreateOptionsMenu inflates main_menu and wires up the
 * SearchView. Tapping the search icon gives it a background and black text. Closing it clears the
 * background and sends the close to whichever screen's static instance matches the active-fragment
 * flag kept in ValterixMain. onCreateView builds the TabLayout and ViewPager and keeps them in
 * step in both directions, and onResume records this screen as the active one.
 */
package hu.valterix.valterix.folknaptar

import android.app.SearchManager
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import hu.valterix.valterix.R
import hu.valterix.valterix.gallery.GalleryListFragment
import hu.valterix.valterix.helpers.Constants
import hu.valterix.valterix.main.ValterixMain
import hu.valterix.valterix.news.NewsListFragment

class FolknaptarFragment : Fragment() {

  private var mListener: OnFragmentInteractionListener? = null
  /**
   * Read once when the fragment is constructed and may be null; later uses unwrap it with !!, so a
   * missing main activity throws at menu or view creation.
   */
  private val valterixMain: ValterixMain? = ValterixMain.getValterixMain()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Without this call the fragment manager never invokes onCreateOptionsMenu, so no search item
    // would appear.
    setHasOptionsMenu(true)
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    inflater.inflate(R.menu.main_menu, menu)

    /* Set up search */
    val searchManager = valterixMain!!.getSystemService(Context.SEARCH_SERVICE) as SearchManager
    val searchView = menu.findItem(R.id.menu_search).actionView as SearchView

    // The close button is found by the support library's own view id, and its icon is swapped for
    // a smaller clear icon.
    val closeBtn = searchView.findViewById<ImageView>(R.id.search_close_btn)
    closeBtn.setImageResource(R.drawable.baseline_clear_black_18dp)
    /* Listen to close button (search bar closing) */
    searchView.setOnCloseListener {
      searchView.background = null
      // Routes the close to the screen whose id was last stored through setActiveFragment. This
      // fragment stores FRAGMENT_FOLKNAPTAR, which matches no branch, so closing here only resets
      // the background.
      when (ValterixMain.getActiveFragment()) {
        Constants.FragmentFlag.FRAGMENT_NEWS -> NewsListFragment.self!!.clearSearch()
        Constants.FragmentFlag.FRAGMENT_GALLERY -> GalleryListFragment.self!!.clearSearch()
        Constants.FragmentFlag.FRAGMENT_SEARCH -> FolknaptarSearchResultsFragment.self
            ?.close()
      }
      // Returning false lets the SearchView run its default close handling after the branches
      // above, so the text is cleared and the widget collapses.
      false
    }
    /* Set search widget background */
    searchView.setOnSearchClickListener(object : View.OnClickListener {
      override fun onClick(p0: View?) {
        searchView.background = valterixMain.getDrawable(R.drawable.searchview_bg)
        val searchText = searchView.findViewById<EditText>(R.id.search_src_text)
        if (searchText != null) {
          searchText.setTextColor(Color.BLACK)
        }
      }
    })

    // Links the widget to the main activity's searchable configuration, so submitted queries reach
    // that activity through the search manager.
    searchView.setSearchableInfo(searchManager.getSearchableInfo(valterixMain.componentName))
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
    valterixMain!!.setTitleText(R.string.folknaptar)
    val view = inflater.inflate(R.layout.folknaptar_fragment, container,
        false)

    val tabLayout = view.findViewById<TabLayout>(
        R.id.folknaptar_tab_layout)

    for (i in 0 until tabLayout.tabCount) {
      // The tab views are not direct children of the TabLayout; they sit in its first child, so
      // index i selects the i-th tab there and gets 30-pixel side margins.
      val vgTab = tabLayout.getChildAt(0) as ViewGroup
      val tabView = vgTab.getChildAt(i)
      val p = tabView.layoutParams as ViewGroup.MarginLayoutParams
      p.setMargins(30, 0, 30, 0)
      tabView.requestLayout()
    }

    val viewPager = view.findViewById<ViewPager>(R.id.folknaptar_view_pager)
    // Nested pages go on the child fragment manager, and the adapter receives the tab count so
    // that pages and tabs line up one to one.
    val pagerAdapter = FolknaptarPagerAdapter(childFragmentManager, tabLayout.tabCount, valterixMain)
    viewPager.adapter = pagerAdapter
    // Swiping the pager moves the tab indicator; the listener below covers the reverse direction,
    // where a tab tap moves the pager.
    viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))

    tabLayout.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
      override fun onTabSelected(tab: TabLayout.Tab) {
        viewPager.setCurrentItem(tab.position)
      }

      override fun onTabUnselected(tab: TabLayout.Tab) {}

      override fun onTabReselected(tab: TabLayout.Tab) {}
    })
    return view
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    if (context is OnFragmentInteractionListener) {
      mListener = context
    } else {
      // Fails at attach time when the host lacks the interface, rather than later when the
      // listener would be used.
      throw RuntimeException(
          context.toString() + " must implement OnFragmentInteractionListener")
    }
  }

  override fun onDetach() {
    super.onDetach()
    // Dropping the reference keeps the detached host from being held by this fragment.
    mListener = null
  }

  override fun onResume() {
    super.onResume()
    // Sets the flag that the search close listener reads, so it always reflects the screen most
    // recently resumed.
    ValterixMain.setActiveFragment(Constants.FragmentFlag.FRAGMENT_FOLKNAPTAR)
  }

  override fun onPause() {
    super.onPause()
  }

  /**
   * This interface must be implemented by activities that contain this
   * fragment to allow an interaction in this fragment to be communicated
   * to the activity and potentially other fragments contained in that
   * activity.
   */
  interface OnFragmentInteractionListener {
    fun onFragmentInteraction(uri: Uri?)
  }

  companion object {
    var TAG = "FolknaptarFragment"
  }
}
