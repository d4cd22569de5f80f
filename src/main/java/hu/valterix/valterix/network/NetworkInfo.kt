/*
 * Lets the fragment ask its host for the active network.
 */
package hu.valterix.valterix.network

interface NetworkInfo {
    val activeNetworkInfo: android.net.NetworkInfo?
}
