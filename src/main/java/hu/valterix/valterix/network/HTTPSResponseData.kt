/*
 * Carries the result of one HTTPS call together with the request that produced it. The
 * constructors fill the status, the body or an exception. Everything not set keeps its default.
 */
package hu.valterix.valterix.network

class HTTPSResponseData(var requestData: HTTPSRequestData) {
    constructor(innerException: Exception?, requestData: HTTPSRequestData) : this(requestData) {
        this.innerException = innerException
    }

    constructor(responseCode: Int, requestData: HTTPSRequestData) : this(requestData) {
        this.responseCode = responseCode
    }

    constructor(responseCode: Int, responseBody: String?, requestData: HTTPSRequestData) : this(requestData) {
        this.responseCode = responseCode
        this.responseBody = responseBody
    }

    /**
     * Stays -1 when no status was received, for example after a JSON or network failure.
     */
    var responseCode = -1
    var responseMessage: String? = null
    var responseBody: String? = null
    var innerException: Exception? = null
}
