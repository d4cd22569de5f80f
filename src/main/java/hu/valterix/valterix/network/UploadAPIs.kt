/*
 * Retrofit description of a multipart POST to the relative path "upload", with caller-supplied
 * headers and one file part.
 */
package hu.valterix.valterix.network

import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.HeaderMap
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface UploadAPIs {
    @Multipart
    @POST("upload")
    fun uploadImage(@HeaderMap headers: Map<String, String>, @Part file: MultipartBody.Part?): Call<ResponseBody>
}
