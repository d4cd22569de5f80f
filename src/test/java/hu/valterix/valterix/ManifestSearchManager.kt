package hu.valterix.valterix

import android.app.SearchManager
import android.app.SearchableInfo
import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The system's search manager as the device has it: it reads the searchable configuration named by the activity's
 * default_searchable meta-data (Robolectric's own answers null, so a SearchView would never send its query).
 */
@Implements(SearchManager::class)
class ManifestSearchManager {
    @Implementation
    fun getSearchableInfo(component: ComponentName): SearchableInfo? {
        val app = RuntimeEnvironment.getApplication()
        val pm = app.packageManager
        val name = pm.getActivityInfo(component, PackageManager.GET_META_DATA).metaData
            ?.getString("android.app.default_searchable") ?: return null
        val searchable = pm.getActivityInfo(ComponentName(app.packageName,
            if (name.startsWith(".")) app.packageName + name else name), PackageManager.GET_META_DATA)
        return SearchableInfo::class.java.getMethod("getActivityMetaData", Context::class.java, ActivityInfo::class.java,
            Int::class.javaPrimitiveType).invoke(null, app, searchable, 0) as SearchableInfo?
    }
}
