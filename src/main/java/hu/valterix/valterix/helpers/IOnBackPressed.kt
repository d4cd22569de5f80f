package hu.valterix.valterix.helpers

// classes implementing IOnBackPressed have to override the onBackPressed method
interface IOnBackPressed {
    /**
     * @return true if your processed the back press;
     * false otherwise;
     */
    fun onBackPressed(): Boolean
}
