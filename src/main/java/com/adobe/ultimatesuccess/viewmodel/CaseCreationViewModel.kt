/*
 * Fetches product metadata into supportProductDetails, submits a new case, then uploads any picked
 * attachments before publishing the case id. Every network call is enqueued through Retrofit, and
 * the product and case callbacks write LiveData and clear isLoading, so observers react to state
 * changes rather than to return values. Picked attachments live in imageUriList. Once a case id
 * arrives, uriToFile copies each uri to a cache file and uploadFile sends each file. Case creation
 * must come first, because every upload request is keyed by the returned case id.
 */
package com.adobe.ultimatesuccess.viewmodel

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.adobe.ultimatesuccess.model.CaseCreationRequestModel
import com.adobe.ultimatesuccess.model.CaseCreationResponseModel
import com.adobe.ultimatesuccess.model.CaseCreationWithoutMetaDataModel
import com.adobe.ultimatesuccess.model.ProductMetaDataModel
import com.adobe.ultimatesuccess.model.UploadAttachmentResponse
import com.adobe.ultimatesuccess.networking.NetworkService
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.UUID
import kotlin.io.copyTo
import kotlin.io.use
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * Screen state is held in MutableLiveData and written through value, which LiveData allows only on
 * the main thread. Retrofit on Android delivers enqueue callbacks on that thread, so the callbacks
 * below can write the state directly.
 */
class CaseCreationViewModel : ViewModel() {
    /**
     * Within this class only false is written here, once per finished request. Setting it true is
     * left to callers through updateLoaderState.
     */
    val isLoading = MutableLiveData<Boolean>()
    /**
     * All six product fetchers share this field, so when several run at once, observers see the
     * last successful response to arrive.
     */
    val supportProductDetails = MutableLiveData<ProductMetaDataModel>()
    /**
     * Receives the new case id, and only after any attachment uploads have been queued.
     */
    val caseCreationDetails = MutableLiveData<String>()
    /**
     * Holds the attachments picked for the next case, in pick order. Each change assigns a new
     * array, so observers are notified.
     */
    val imageUriList = MutableLiveData<Array<Uri>>()
    /**
     * Uses value rather than postValue, so it must run on the main thread, as the network
     * callbacks here do.
     */
    fun updateLoaderState(status: Boolean) {
        isLoading.value = status
    }

    /**
     * Fetches product metadata for one product line. The five fetchers that follow differ from
     * this one only in the endpoint method they call on the same client. The call returns at once,
     * and the result arrives through the callback.
     */
    fun getCampaignSupportProductData(
        authToken: String, orgId: String, contactRengaId: String
    ) {
        // The client is built from the token passed in, not from the one stored in preferences
        // that uploadFile reads.
        val userCard =
            NetworkService.getProudctSupportMiloConfig(authToken)
        val call: Call<ProductMetaDataModel> = userCard.getCampaignSupportProductDetails(
            orgId, "IMS", contactRengaId
        )
        call.enqueue(object : Callback<ProductMetaDataModel> {
            override fun onResponse(
                call: Call<ProductMetaDataModel>,
                response: Response<ProductMetaDataModel>
            ) {
                // The loader is cleared once any response or failure arrives. A null body
                // still replaces supportProductDetails with null.
                if (response!!.isSuccessful) {
                    supportProductDetails.value = response?.body()
                }
                updateLoaderState(false)
            }

            // A network failure leaves the previous supportProductDetails untouched and only hides
            // the loader.
            override fun onFailure(call: Call<ProductMetaDataModel>, t: Throwable) {
                updateLoaderState(false)
            }
        })
    }

    fun getBrandPortalSupportProductData(
        authToken: String, orgId: String, contactRengaId: String
    ) {
        val userCard =
            NetworkService.getProudctSupportMiloConfig(authToken)
        // Has the same request shape as the first fetcher, sent through
        // getBrandPortalSupportProductDetails.
        val call: Call<ProductMetaDataModel> = userCard.getBrandPortalSupportProductDetails(
            orgId, "IMS", contactRengaId
        )
        call.enqueue(object : Callback<ProductMetaDataModel> {
            override fun onResponse(
                call: Call<ProductMetaDataModel>,
                response: Response<ProductMetaDataModel>
            ) {
                // An unsuccessful status skips the assignment but still clears the loader below.
                if (response!!.isSuccessful) {
                    supportProductDetails.value = response?.body()
                }
                updateLoaderState(false)
            }

            override fun onFailure(call: Call<ProductMetaDataModel>, t: Throwable) {
                updateLoaderState(false)
            }
        })
    }

    fun getScene7SupportProductData(
        authToken: String, orgId: String, contactRengaId: String
    ) {
        val userCard =
            NetworkService.getProudctSupportMiloConfig(authToken)
        // Has the same request shape, sent through getScene7SupportProductDetails.
        val call: Call<ProductMetaDataModel> = userCard.getScene7SupportProductDetails(
            orgId, "IMS", contactRengaId
        )
        call.enqueue(object : Callback<ProductMetaDataModel> {
            override fun onResponse(
                call: Call<ProductMetaDataModel>,
                response: Response<ProductMetaDataModel>
            ) {
                if (response!!.isSuccessful) {
                    supportProductDetails.value = response?.body()
                }
                updateLoaderState(false)
            }

            override fun onFailure(call: Call<ProductMetaDataModel>, t: Throwable) {
                updateLoaderState(false)
            }
        })
    }

    fun getAemAmsSupportProductData(
        authToken: String, orgId: String, contactRengaId: String
    ) {
        val userCard =
            NetworkService.getProudctSupportMiloConfig(authToken)
        // Has the same request shape, sent through getAemAmsSupportProductDetails.
        val call: Call<ProductMetaDataModel> = userCard.getAemAmsSupportProductDetails(
            orgId, "IMS", contactRengaId
        )
        call.enqueue(object : Callback<ProductMetaDataModel> {
            override fun onResponse(
                call: Call<ProductMetaDataModel>,
                response: Response<ProductMetaDataModel>
            ) {
                if (response!!.isSuccessful) {
                    supportProductDetails.value = response?.body()
                }
                updateLoaderState(false)
            }

            override fun onFailure(call: Call<ProductMetaDataModel>, t: Throwable) {
                updateLoaderState(false)
            }
        })
    }

    fun getAemOnPremSupportProductData(
        authToken: String, orgId: String, contactRengaId: String
    ) {
        val userCard =
            NetworkService.getProudctSupportMiloConfig(authToken)
        // Has the same request shape, sent through getAemOnPremSupportProductDetails.
        val call: Call<ProductMetaDataModel> = userCard.getAemOnPremSupportProductDetails(
            orgId, "IMS", contactRengaId
        )
        call.enqueue(object : Callback<ProductMetaDataModel> {
            override fun onResponse(
                call: Call<ProductMetaDataModel>,
                response: Response<ProductMetaDataModel>
            ) {
                if (response!!.isSuccessful) {
                    supportProductDetails.value = response?.body()
                }
                updateLoaderState(false)
            }

            override fun onFailure(call: Call<ProductMetaDataModel>, t: Throwable) {
                updateLoaderState(false)
            }
        })
    }

    fun getCampaignOnPremSupportProductData(
        authToken: String, orgId: String, contactRengaId: String
    ) {
        val userCard =
            NetworkService.getProudctSupportMiloConfig(authToken)
        // Has the same request shape, sent through getCampaignOnPremSupportProductDetails.
        val call: Call<ProductMetaDataModel> = userCard.getCampaignOnPremSupportProductDetails(
            orgId, "IMS", contactRengaId
        )
        call.enqueue(object : Callback<ProductMetaDataModel> {
            override fun onResponse(
                call: Call<ProductMetaDataModel>,
                response: Response<ProductMetaDataModel>
            ) {
                if (response!!.isSuccessful) {
                    supportProductDetails.value = response?.body()
                }
                updateLoaderState(false)
            }

            override fun onFailure(call: Call<ProductMetaDataModel>, t: Throwable) {
                updateLoaderState(false)
            }
        })
    }

    /**
     * Submits a new case, then either publishes its id or, when attachments are waiting, hands the
     * id to convertAttachmentUritoFiles, which publishes it after queuing the uploads.
     */
    fun getCaseCreationProductMetaData(
        context: Context, authToken: String, caseCreation: CaseCreationRequestModel
    ) {
        val userCard =
            NetworkService.getProudctSupportMiloConfig(authToken)
        val call: Call<CaseCreationResponseModel> = userCard.getCaseCreationProductDetails(
            caseCreation
        )
        call.enqueue(object : Callback<CaseCreationResponseModel> {
            override fun onResponse(
                call: Call<CaseCreationResponseModel>,
                response: Response<CaseCreationResponseModel>
            ) {
                // This first check clears the loader for every outcome that will not reach the
                // attachment path: an error status, or a success whose body has no caseId.
                if (!response!!.isSuccessful || response.body()?.caseId.isNullOrEmpty()) {
                    updateLoaderState(false)
                }
                // Only a non-empty caseId continues past here, so a failed or id-less response
                // never sets caseCreationDetails.
                if (response!!.isSuccessful) {
                    if (!response?.body()?.caseId.isNullOrEmpty()) {
                        if (!imageUriList.value.isNullOrEmpty()) {
                            // Passing false keeps imageUriList after the uploads; only case
                            // updates clear it.
                            convertAttachmentUritoFiles(
                                context,
                                response.body()?.caseId!!,
                                false
                            )
                        } else {
                            // Without attachments, the id is published straight away and the
                            // loader cleared, matching what convertAttachmentUritoFiles does after
                            // queuing its uploads.
                            caseCreationDetails.value = response?.body()?.caseId
                            updateLoaderState(false)
                        }
                    }
                }
            }

            // A transport failure only hides the loader, and no case id is published.
            override fun onFailure(call: Call<CaseCreationResponseModel>, t: Throwable) {
                updateLoaderState(false)
            }
        })
    }

    /**
     * Follows the same flow as getCaseCreationProductMetaData, but submits the request model
     * without product metadata to its own endpoint.
     */
    fun getCaseCreationWithoutProductMetaData(
        context: Context, authToken: String, caseCreation: CaseCreationWithoutMetaDataModel
    ) {
        val userCard =
            NetworkService.getProudctSupportMiloConfig(authToken)
        val call: Call<CaseCreationResponseModel> = userCard.getCaseCreationWithoutProductDetails(
            caseCreation
        )
        call.enqueue(object : Callback<CaseCreationResponseModel> {
            override fun onResponse(
                call: Call<CaseCreationResponseModel>,
                response: Response<CaseCreationResponseModel>
            ) {
                if (!response!!.isSuccessful || response.body()?.caseId.isNullOrEmpty()) {
                    updateLoaderState(false)
                }
                if (response!!.isSuccessful) {
                    if (!response?.body()?.caseId.isNullOrEmpty()) {
                        if (!imageUriList.value.isNullOrEmpty()) {
                            convertAttachmentUritoFiles(
                                context,
                                response.body()?.caseId!!,
                                false
                            )
                        } else {
                            caseCreationDetails.value = response?.body()?.caseId
                            updateLoaderState(false)
                        }
                    }
                }
            }

            override fun onFailure(call: Call<CaseCreationResponseModel>, t: Throwable) {
                updateLoaderState(false)
            }
        })
    }

    /**
     * Every uri is copied to a file first, and uploads start only afterwards. uploadFile only
     * enqueues its request, so caseCreationDetails is posted once all uploads are queued, not once
     * they finish. If no uri converts, nothing is launched; caseCreationDetails is posted and the
     * loader cleared directly.
     */
    fun convertAttachmentUritoFiles(context: Context, caseId: String, isFromCaseUpdate: Boolean) {
        // Requires imageUriList to hold a value, which both callers in this class check first.
        // Uris that fail to copy are dropped, so with three picks and one unreadable, two files
        // are uploaded.
        val file = imageUriList.value!!.mapNotNull { uriToFile(context, it) }
        if (file.isNotEmpty()) {
            // viewModelScope dispatches on the main thread, where the LiveData writes below must
            // happen.
            viewModelScope.launch {

                for (i in file) {
                    uploadFile(context, caseId, i)
                }
                caseCreationDetails.value = caseId
                updateLoaderState(false)
                // Only the update flow empties the picked list; after case creation the list is
                // kept.
                if (isFromCaseUpdate)
                    clearImageUriList()
            }
        } else {
            // Every uri failed to convert, so the case is still published, without attachments.
            caseCreationDetails.value = caseId
            updateLoaderState(false)
        }

    }

    /**
     * plus returns a new array and leaves the old one intact. The same uri can be added twice.
     */
    fun updateImageUriList(newImage: Uri) {
        val uris = imageUriList.value ?: emptyArray()
        imageUriList.value = (uris.plus(newImage))
    }

    /**
     * Removes every entry equal to the given uri, so removing a from [a, b, a] leaves [b].
     */
    fun removeImageUri(newImage: Uri) {
        val uris = imageUriList.value ?: emptyArray()
        val finalArray = arrayListOf<Uri>()
        for (uri in uris) {
            if (uri != newImage)
                finalArray.add(uri)
        }
        imageUriList.value = finalArray.toTypedArray()
    }

    fun clearImageUriList() {
        // Stores an empty array rather than null, so later reads still see a value.
        imageUriList.value = ArrayList<Uri>().toTypedArray()
    }

    // Copies the content behind the uri into a file in the external cache dir
    fun uriToFile(context: Context, uri: Uri): File? {
        // Returns null when the content cannot be opened or copied; a partly written file is
        // deleted.
        var inputStream: InputStream? = null
        var file: File? = null
        try {
            // If the provider returns no stream, the method yields null before any directory is
            // made, and the finally block still runs.
            inputStream = context.contentResolver.openInputStream(uri) ?: return null
            // Any exception from the name lookup lands in the catch below, so a uri without a
            // readable display name yields null.
            val fileName = getFileName(context, uri) // Get file name
            // Each copy gets its own subdirectory, so uris with the same display name keep
            // separate cache files under that name.
            val dir = File(context.externalCacheDir, UUID.randomUUID().toString())
            // The result of mkdirs is not checked. If the directory is missing, opening the output
            // stream throws and the catch returns null.
            dir.mkdirs()
            file = File(dir, fileName)
            FileOutputStream(file).use { output ->
                inputStream?.copyTo(output)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // file is set only after the directory is made, so this deletes a partial copy when
            // copying fails midway.
            file?.delete()
            file = null
        } finally {
            // Closes the input stream on success and failure alike; use closes the output stream.
            inputStream?.close()
        }
        return file
    }

    private fun getFileName(context: Context, uri: Uri): String {
        // A null cursor falls back to the name file.
        val cursor = context.contentResolver.query(uri, null, null, null, null) ?: return "file"
        return cursor.use {
            cursor.moveToFirst()
            // getColumnIndexOrThrow throws when the provider has no display name column, and
            // uriToFile turns that into a null result.
            toLocalFileName(cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
        }
    }

    private fun toLocalFileName(displayName: String): String {
        // Keeps only the last path segment, so a display name of ../../photo.jpg becomes
        // photo.jpg.
        val baseName = File(displayName).name
        // Empty names and the . and .. entries fall back to file, because they would name a
        // directory rather than a new file.
        return if (baseName.isEmpty() || baseName == "." || baseName == "..") "file" else baseName
    }

    fun uploadFile(
        context: Context, caseId: String, imagefile: File
    ) {

        // Credentials come from the private preferences file named credentials, not from the
        // caller. A missing key reads as the empty default, so the !! calls do not throw when a
        // key is absent.
        val sharedPreferences =
            context.getSharedPreferences("credentials", Context.MODE_PRIVATE)

        // The whole file is streamed as the part body under the multipart/form-data media type.
        val requestBody: RequestBody = imagefile.asRequestBody(
            "multipart/form-data".toMediaTypeOrNull()
        )
        // Sent as the form field file, named after the cache file, which carries the reduced
        // display name.
        val multipartBody: MultipartBody.Part =
            MultipartBody.Part.createFormData(
                "file",
                imagefile.name,
                requestBody
            )

        val authToken = sharedPreferences.getString("accessToken", "")!!
        // Uploads go through getMiloConfig, a different client factory from the one used for the
        // case requests.
        val userCard =
            NetworkService.getMiloConfig(
                authToken
            )
        // The case id ties the attachment to the case. The fixed IMS and incident literals are
        // passed along with the stored org and user ids.
        val call: Call<UploadAttachmentResponse> = userCard.uploadAttachment(
            sharedPreferences.getString("owner_org", "")!!,
            "IMS",
            "incident",
            caseId,
            sharedPreferences.getString("adobeId", "")!!,
            multipartBody
        )
        // The call is queued and returns at once, so convertAttachmentUritoFiles does not wait for
        // the transfer.
        call.enqueue(object : Callback<UploadAttachmentResponse> {
            override fun onResponse(
                call: Call<UploadAttachmentResponse>,
                response: Response<UploadAttachmentResponse>
            ) {
                // A success is only logged. A failure or an error response is shown to the user,
                // since the case is still reported as created or updated.
                if (response!!.isSuccessful) {
                    Log.d("ImageUpload", response.message())
                } else {
                    // Wrapping the error response in HttpException routes it through onFailure, so
                    // both cases show the same toast.
                    onFailure(call, HttpException(response))
                }
            }


            override fun onFailure(call: Call<UploadAttachmentResponse>, t: Throwable) {
                // Shows one toast per failed upload, naming the file that failed.
                Toast.makeText(context, "Could not upload ${imagefile.name}", Toast.LENGTH_SHORT).show()
            }
        })
    }

}
