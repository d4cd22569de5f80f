/*
 * Runs one HTTPS request at a time on an AsyncTask inside a retained, UI-less fragment and reports
 * the result to its host. The host context must implement both HTTPSServerCommunicationCallback
 * and NetworkInfo. onAttach binds it to both, and onDetach clears them, so a task that finishes
 * while detached reports to no one. startDownload cancels any running task first. onPreExecute
 * checks connectivity, doInBackground calls downloadUrl, and onPostExecute delivers the filled
 * HTTPSResponseData on the main thread.
 */
package hu.valterix.valterix.network

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException

class HTTPSHandlerFragment : Fragment() {
    private var mCallback: HTTPSServerCommunicationCallback? = null
    private var mDownloadTask: DownloadTask? = null
    private var mNetworkInfo: NetworkInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeping the instance lets a running task survive configuration changes, and onAttach
        // rebinds the new host.
        retainInstance = true
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface makes this cast throw ClassCastException.
        mCallback = context as HTTPSServerCommunicationCallback?
        mNetworkInfo = context as NetworkInfo?
    }

    override fun onDetach() {
        super.onDetach()
        mCallback = null
        mNetworkInfo = null
    }

    override fun onDestroy() {
        cancelDownload()
        super.onDestroy()
    }

    fun startDownload(requestData: HTTPSRequestData?) {
        // At most one task runs, and a new request interrupts the previous one.
        cancelDownload()
        mDownloadTask = DownloadTask()
        mDownloadTask!!.execute(requestData)
    }

    fun cancelDownload() {
        if (mDownloadTask != null) {
            mDownloadTask!!.cancel(true)
            mDownloadTask = null
        }
    }

    @SuppressLint("StaticFieldLeak")
    private inner class DownloadTask : AsyncTask<HTTPSRequestData?, Int?, HTTPSResponseData>() {
        override fun onPreExecute() {
            if (mCallback != null) {
                val networkInfo = mNetworkInfo?.activeNetworkInfo
                // Because && binds tighter than ||, a network counts as unusable when it is
                // missing, not connected, or neither Wi-Fi nor mobile. In that case the host gets
                // null and the task is cancelled. No check is made while mCallback is null.
                if (networkInfo == null || !networkInfo.isConnected || networkInfo.type != ConnectivityManager.TYPE_WIFI && networkInfo.type != ConnectivityManager.TYPE_MOBILE) {
                    mCallback!!.dataReceivedFromServer(null)
                    // Cancelling before doInBackground makes it return at once, and onCancelled,
                    // which is empty, runs in place of onPostExecute.
                    cancel(true)
                }
            }
        }

        override fun doInBackground(vararg params: HTTPSRequestData?): HTTPSResponseData? {
            val requestData = params[0]
            // A cancelled task returns a blank response with code -1 that is never delivered. A
            // null request yields null.
            return if (isCancelled || requestData == null) {
                requestData?.let { HTTPSResponseData(it) }
            } else try {
                downloadUrl(requestData)
            } catch (e: Exception) {
                // Any exception other than JSONException leaves downloadUrl after its cleanup and
                // becomes a response carrying that exception.
                HTTPSResponseData(e, requestData)
            }
        }

        override fun onPostExecute(result: HTTPSResponseData?) {
            if (result != null && mCallback != null) {
                // The host hears that communication finished before it gets the data.
                mCallback!!.serverCommunicationFinished()
                mCallback!!.dataReceivedFromServer(result)
            }
        }

        override fun onCancelled(result: HTTPSResponseData?) {}
        private fun downloadUrl(requestData: HTTPSRequestData): HTTPSResponseData {
            val responseData = HTTPSResponseData(requestData)
            var inputStream: InputStream? = null
            var url: URL
            val hostProgressInitial = 0
            val hostProgressStreamOpened = 1
            val hostProgressReceived = 3
            var networkProgressCode: Int
            var conn: HttpsURLConnection? = null
            try {
                var address = requestData.url!!
                if (address.startsWith("http:")) {
                    address = address.replaceFirst("http".toRegex(), "https")
                }
                url = URL(address)
                conn = url.openConnection() as HttpsURLConnection
                conn.setReadTimeout(10000 /* milliseconds */)
                conn.setConnectTimeout(10000 /* milliseconds */)
                // The timeouts are 10 s for connecting and 10 s for each read.
                conn.setRequestMethod(requestData.method)
                val headers: HashMap<String, String>? = requestData.headers
                if (headers != null && !headers.isEmpty()) {
                    for ((key, value) in headers) {
                        conn.setRequestProperty(key, value)
                    }
                }
                val body = requestData.body
                if (body != null) {
                    // This is set after the custom headers, so it replaces any Content-Type given
                    // there.
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.setDoOutput(true)
                    val out = DataOutputStream(conn.getOutputStream())
                    // toString(2) writes indented JSON and can throw JSONException. That case is
                    // caught below and returns the response with code -1.
                    out.write(body.toString(2).toByteArray(Charsets.UTF_8))
                    out.close()
                }
                conn.connect()
                networkProgressCode = hostProgressInitial
                publishProgress(networkProgressCode)
                responseData.responseCode = conn.getResponseCode()
                responseData.responseMessage = conn.getResponseMessage()
                // getInputStream throws for error statuses such as 404, so the error stream is
                // read instead and error bodies still reach the host.
                inputStream = try {
                    conn.getInputStream()
                } catch (e: IOException) {
                    conn.getErrorStream()
                }
                networkProgressCode = hostProgressStreamOpened
                publishProgress(networkProgressCode, hostProgressInitial)
                if (inputStream != null) {
                    val bufferedReader = BufferedReader(InputStreamReader(inputStream))
                    // The whole body, over as many lines as it takes; an empty one stays null
                    responseData.responseBody = bufferedReader.readText().ifEmpty { null }
                    networkProgressCode = hostProgressReceived
                    publishProgress(networkProgressCode, hostProgressInitial)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            } finally {
                if (inputStream != null) {
                    inputStream.close()
                }
                if (conn != null) {
                    conn.disconnect()
                }
            }
            return responseData
        }
    }

    companion object {
        const val TAG = "HTTPSHandlerFragment"
        /**
         * Returns the fragment already registered under TAG, or adds a new one without a
         * container, so it never returns null.
         */
        fun getInstance(fragmentManager: FragmentManager): HTTPSHandlerFragment? {
            var f = fragmentManager.findFragmentByTag(TAG) as HTTPSHandlerFragment?
            if (f == null) {
                f = HTTPSHandlerFragment()
                fragmentManager.beginTransaction()
                    .add(f, TAG)
                    .commit()
            }
            return f
        }
    }
}
