/*
 * Holds the next page URL together with the request that produced it.
 */
package hu.valterix.valterix.data

import hu.valterix.valterix.network.HTTPSRequestData

class ScrollToLoadMoreData
{
    var nextPageUrl: String? = null
    var originalRequest: HTTPSRequestData? = null
}
