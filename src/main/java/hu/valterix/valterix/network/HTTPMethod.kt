/*
 * Holds HTTP method names as plain strings for HTTPSRequestData.method.
 */
package hu.valterix.valterix.network

object HTTPMethod {

    var GET = "GET"
    var POST = "POST"
    var PUT = "PUT"
    var DELETE = "DELETE"
}
