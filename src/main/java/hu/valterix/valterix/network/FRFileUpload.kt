/*
 * Sends one file as a multipart form POST with a bearer token and hands the outcome back through a
 * callback. uploadFile builds the request on the calling thread and launches a coroutine. upload
 * then runs the blocking OkHttp call on the IO dispatcher and posts either the response or the
 * caught exception to the UI thread through ValterixMain.valterixMain. When that activity
 * reference is null, the callback is not called at all.
 */
package hu.valterix.valterix.network

import hu.valterix.valterix.main.ValterixMain
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody

class FRFileUpload {

    companion object {

        fun uploadFile(file: File, accessToken: String, cb: (Response?, Exception?) -> Unit) {
            // The absolute path is used both as the form part's file name and to reopen the file
            // for the body, so the server receives the full local path as the name.
            val paramFile = file.absolutePath
            val body =
                MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart(
                        "file",
                        paramFile,
                        RequestBody.create(MediaType.get("application/octet-stream"), File(paramFile))
                    )
                    .build()
            val request: Request =
                Request.Builder()
                    .url("https://backend.example/upload")
                    .method("POST", body)
                    .addHeader("Accept", "application/json")
                    .addHeader("Authorization", "Bearer $accessToken")
                    .build()

            // Runs the upload in a coroutine, off the calling thread
            GlobalScope.launch {
                upload(request, cb)
            }
        }

        private suspend fun upload(request: Request, cb: (Response?, Exception?) -> Unit) {
            // A new client is built for every upload and shares no connection pool with other
            // calls.
            val client_upload = OkHttpClient().newBuilder().build()
            withContext(Dispatchers.IO) {
                try {
                    val response: Response = client_upload.newCall(request).execute()
                    // The body is read here, off the UI thread; the callback runs on the UI thread,
                    // as for errors
                    val body = response.body()!!
                    // bytes() consumes the original body, so the response is rebuilt around an
                    // in-memory copy that the callback can still read.
                    val read = response.newBuilder().body(ResponseBody.create(body.contentType(), body.bytes())).build()
                    ValterixMain.valterixMain?.runOnUiThread {
                        cb(read, null)
                    }
                } catch (e: Exception) {
                    ValterixMain.valterixMain?.runOnUiThread {
                        cb(null, e)
                    }
                }
            }
        }
    }
}
