package hu.valterix.valterix.main

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import hu.valterix.valterix.R

/**
 * A settings screen whose entries come only from the valterix_preferences XML resource.
 */
class ValterixPreferencesFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Load the preferences from an XML resource
        setPreferencesFromResource(R.xml.valterix_preferences, rootKey)
    }

    companion object {
        const val TAG = "ValterixPreferencesFragment"
    }
}
