/*
 * Holds app-wide integer constants: fragment identifiers and request codes.
 */
package hu.valterix.valterix.helpers

class Constants {
    /**
     * The values are -1, 0, 1, 2, 4 and 8, each distinct.
     */
    object FragmentFlag {
        const val FRAGMENT_NONE: Int = -1
        const val FRAGMENT_FOLKNAPTAR: Int = 0
        const val FRAGMENT_NEWS: Int = 1
        const val FRAGMENT_GALLERY: Int = 2
        const val FRAGMENT_PROFILE: Int = 4
        const val FRAGMENT_SEARCH: Int = 8
    }

    companion object {

        const val REQUEST_PERMISSION: Int = 57920

        const val REQUESTCODE_CHOOSE_IMAGE_ADD_EVENT: Int = 5
    }
}
