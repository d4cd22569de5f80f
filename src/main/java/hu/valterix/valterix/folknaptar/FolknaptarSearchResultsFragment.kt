/*
 * Shows the event search results and ties that screen to the app-wide state kept in ValterixMain.
 * When the view is built, it marks search as the active screen, so FolknaptarSearchResultsActivity
 * keeps sending event searches, and it shows the adapter that ValterixMain holds. When the
 * fragment is destroyed, it drops that adapter and the static self reference.
 */
package hu.valterix.valterix.folknaptar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import androidx.fragment.app.Fragment
import hu.valterix.valterix.R
import hu.valterix.valterix.data.FolknaptarEvent
import hu.valterix.valterix.helpers.Constants
import hu.valterix.valterix.main.ValterixMain

/**
 * Lists event search results from the adapter held by ValterixMain. A tapped row is handed back
 * to ValterixMain as a FolknaptarEvent.
 */
class FolknaptarSearchResultsFragment : Fragment(), AdapterView.OnItemClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Static access to the latest instance, cleared in onDestroy.
        self = this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        // This is set on each view creation, not once in onCreate, so the flag comes back whenever
        // the view is rebuilt, for example after returning from the back stack.
        ValterixMain.activeFragment = Constants.FragmentFlag.FRAGMENT_SEARCH
        val result: View = inflater.inflate(R.layout.folknaptar_search_results_fragment, container,
            false)
        val lv: ListView = result.findViewById(R.id.folknaptarItemsList)
        lv.setOnItemClickListener(this)
        // The list only shows this adapter. ValterixMain owns it and must already exist, or the !!
        // throws.
        lv.setAdapter(ValterixMain.valterixMain!!.searchEventsAdapter)
        return result
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
        ValterixMain.valterixMain!!.onFolknaptarListItemClick(
            adapterView.getAdapter().getItem(position) as FolknaptarEvent)
    }

    override fun onDestroy() {
        // The shared adapter is released together with this screen. A later results screen shows
        // whatever adapter ValterixMain holds at that time.
        ValterixMain.valterixMain!!.searchEventsAdapter = null
        // The reference is cleared only if it still points here, so a newer instance that was
        // created before this one was destroyed keeps its reference.
        if (self === this) self = null
        super.onDestroy()
    }

    /**
     * This only asks for a redraw. It does nothing before the view exists or after it is gone, and
     * it does not tell the adapter that its data changed.
     */
    public fun refresh() {
        val view: View? = getView()
        if (view != null) {
            view.invalidate()
        }
    }

    /**
     * This pops the top back stack entry of ValterixMain's fragment manager at once, whatever that
     * entry is.
     */
    public fun close() {
        ValterixMain.valterixMain!!.supportFragmentManager.popBackStackImmediate()
    }

    companion object {
        @JvmField
        val TAG: String = "FolknaptarSearchResultsFragment"
        /**
         * Set in onCreate and cleared in onDestroy. It is null while no instance is alive.
         */
        var self: FolknaptarSearchResultsFragment? = null
    }
}
