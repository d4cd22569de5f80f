package hu.valterix.valterix.helpers.ui

import androidx.fragment.app.Fragment
import com.roomorama.caldroid.CaldroidFragment

/**
 * CaldroidFragment's onDetach clears Fragment.mChildFragmentManager by reflection (a workaround for the old
 * support library); androidx fragments then fail when they are destroyed. This puts the field back.
 */
class DetachSafeCaldroidFragment : CaldroidFragment() {
    override fun onDetach() {
        val field = Fragment::class.java.getDeclaredField("mChildFragmentManager").apply { isAccessible = true }
        val childFragmentManager = field.get(this)
        super.onDetach()
        field.set(this, childFragmentManager)
    }
}
