/*
 * Implemented by the host of HTTPSHandlerFragment, which receives results on the main thread.
 */
package hu.valterix.valterix.network

interface HTTPSServerCommunicationCallback {
    fun dataReceivedFromServer(responseData: HTTPSResponseData?)
    fun onProgressUpdateFromServer(progressCode: Int, percentComplete: Int)
    fun serverCommunicationFinished()
}
