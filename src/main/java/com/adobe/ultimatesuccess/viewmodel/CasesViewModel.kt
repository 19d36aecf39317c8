/*
 * Holds the state behind the case screens as LiveData and Compose state, filled by Retrofit
 * callbacks that run after each enqueued request finishes. getAllCases stores the raw server list
 * in listAllCasesTemp and then filters it into lisAllCases by selectedCaseType. Details, notes,
 * escalation and watcher calls each publish their result to their own LiveData, and the screens
 * reset the flags through the small update methods. The callbacks call setValue, which LiveData
 * only allows on the main thread.
 */
package com.adobe.ultimatesuccess.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.adobe.ultimatesuccess.model.CaseDetails
import com.adobe.ultimatesuccess.model.CaseEscalationModel
import com.adobe.ultimatesuccess.model.CaseEscalationRequestModel
import com.adobe.ultimatesuccess.model.Cases
import com.adobe.ultimatesuccess.model.CommonModel
import com.adobe.ultimatesuccess.model.CustomerNoteRequestModel
import com.adobe.ultimatesuccess.model.CustomerNoteResponseModel
import com.adobe.ultimatesuccess.model.CustomerNotesModel
import com.adobe.ultimatesuccess.model.Watchers
import com.adobe.ultimatesuccess.networking.NetworkService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CasesViewModel: ViewModel() {
    /**
     * Filtered, sorted view of listAllCasesTemp. It is rebuilt only by filterBasedOnCaseStatus.
     */
    val lisAllCases = MutableLiveData<List<Cases>>()
    /**
     * Unfiltered list from the last successful getAllCases. It is kept so the status filter can be
     * applied again without a new request.
     */
    val listAllCasesTemp = MutableLiveData<List<Cases>>()

    val caseDetails = MutableLiveData<CaseDetails>()
    val errorCodeOnCustomerNotes = MutableLiveData<String>()
    val customerNotes = MutableLiveData<CustomerNotesModel>()
    val caseUpdated = MutableLiveData<Int>()
    val isLoading = MutableLiveData<Boolean>()
    val isWatchersAdded = MutableLiveData<Boolean>(false)
    val watchersList = MutableLiveData<Array<String>>()
    val isCaseEscalated = MutableLiveData<Boolean>(false)
    val isRemovingWatchers = MutableLiveData<Boolean>()

    val noCaseDetailsFound = MutableLiveData<Boolean>(false)

    /**
     * Compose state, starting at "Open". getAllCases applies it as the filter when its response
     * arrives.
     */
    var selectedCaseType by mutableStateOf("Open")

    /**
     * Sets isLoading to true and clears it on every outcome. A non-success response leaves both
     * case lists as they were.
     */
    fun getAllCases(accessToken: String, orgId: String, contactRengaId: String){
        isLoading.value = true
        NetworkService.getMiloConfig(accessToken).getAllCases(orgId, contactRengaId, "IMS").enqueue(object: Callback<List<Cases>> {
            override fun onResponse(call: Call<List<Cases>>, response: Response<List<Cases>>) {
                isLoading.value = false
                if (response.isSuccessful) {
                    listAllCasesTemp.value = response.body()

                    // Changing selectedCaseType alone does not refilter. Callers must also call
                    // filterBasedOnCaseStatus, which this line does for fresh data.
                    this@CasesViewModel.filterBasedOnCaseStatus(this@CasesViewModel.selectedCaseType)

                }
            }

            override fun onFailure(call: Call<List<Cases>>, t: Throwable) {
                isLoading.value = false
            }
        })
    }

    // Keeps only cases whose status matches the given type, newest first
    fun filterBasedOnCaseStatus(type: String): MutableLiveData<List<Cases>> {
        // Does nothing while no list has been loaded, so lisAllCases keeps its old value. The
        // match ignores case: with statuses Open, Closed and open and type "OPEN", two cases stay,
        // ordered by createdOn from newest to oldest.
        listAllCasesTemp.value?.let {
            lisAllCases.value = it.filter { it -> it.statusText.equals(type, true) }.sortedByDescending { it.createdOn }
        }

        // Returns the same LiveData instance each time, so observers attached once see every
        // refilter.
        return lisAllCases
    }

    /**
     * Never sets isLoading to true. It only clears it.
     */
    fun getCaseDetails(authToken: String, orgId: String, contactRengaId: String, caseId: String){
        NetworkService.getMiloConfig(authToken).getCaseDetails(orgId, contactRengaId, caseId, "IMS").enqueue(object: Callback<CaseDetails> {
            override fun onResponse(call: Call<CaseDetails>, response: Response<CaseDetails>) {
                if (response.isSuccessful) {
                    // Cleared before publishing, so a not-found from an earlier 400 does not
                    // outlive a later success.
                    noCaseDetailsFound.value = false
                    caseDetails.value = response.body()
                    updateLoaderState(false)
                } else {
                    // Only a 400 sets not-found. Every error code stops the loader.
                    if (response.code() == 400) {
                        // Other error codes leave noCaseDetailsFound at whatever it held before.
                        noCaseDetailsFound.value = true
                    }
                    updateLoaderState(false)

                }
            }
            override fun onFailure(call: Call<CaseDetails>, t: Throwable) {
                println("on failure")
                updateLoaderState(false)
            }
        })
    }

    fun updateCustomerNote(authToken: String, customerNoteRequestModel: CustomerNoteRequestModel) {
        NetworkService.getMiloConfig(authToken).updateCustomerNote(customerNoteRequestModel).enqueue(object:
            Callback<CustomerNoteResponseModel> {
            override fun onResponse(call: Call<CustomerNoteResponseModel>, response: Response<CustomerNoteResponseModel>) {
                if (response.isSuccessful) {
                    // errorCodeOnCustomerNotes gets the code of the first error entry when the
                    // body carries errors, otherwise null.
                    if (response.body() != null && response.body()!!.error != null) {
                        errorCodeOnCustomerNotes.value = response.body()?.error?.get(0)!!.code
                    } else {
                        errorCodeOnCustomerNotes.value = null
                    }
                    // Set only on HTTP success, so observers can get a success code such as 200
                    // while errorCodeOnCustomerNotes still reports an error from the body.
                    // Failures and non-success responses leave both values untouched.
                    caseUpdated.value = response.code()
                }
            }
            override fun onFailure(call: Call<CustomerNoteResponseModel>, t: Throwable) {
            }
        })
    }

    fun getCustomerNotes(authToken: String, orgId: String, contactRengaId: String, caseId: String){
        NetworkService.getMiloConfig(authToken).getCustomerNotes(orgId, contactRengaId, "incident", caseId, "customernote", "IMS").enqueue(object: Callback<CustomerNotesModel> {
            override fun onResponse(call: Call<CustomerNotesModel>, response: Response<CustomerNotesModel>) {
                if (response.isSuccessful) {
                    // Non-success responses and failures leave customerNotes unchanged.
                    customerNotes.value = response.body()
                }
            }
            override fun onFailure(call: Call<CustomerNotesModel>, t: Throwable) {

            }
        })
    }

    fun resetCaseUpdatedObj() {
        // Overwrites the last response code with the fixed value 1000, so a stale code is not read
        // again.
        caseUpdated.value = 1000
    }

    fun escalateCase(authToken: String, caseEscalationModel: CaseEscalationRequestModel) {
        isLoading.value = true
        NetworkService.getMiloConfig(authToken).escalateCase(caseEscalationModel).enqueue(object:
            Callback<CaseEscalationModel> {
            override fun onResponse(call: Call<CaseEscalationModel>, response: Response<CaseEscalationModel>) {
                isLoading.value = false
                if (response.isSuccessful) {
                    // A null body also counts here, because the safe call then yields null.
                    // Nothing in this method sets isCaseEscalated back to false;
                    // updateCaseEscalated does that.
                    if (response.body()?.error == null) {
                        isCaseEscalated.value = true
                    }
                }
            }
            override fun onFailure(call: Call<CaseEscalationModel>, t: Throwable) {
                isLoading.value = false
            }
        })
    }

    fun updateWatchersEmailList(newEmail: String) {
        val tempList = watchersList.value
        // Builds a new array, treating a missing list as empty, and allows duplicates. For
        // example, null plus "a" gives ["a"].
        watchersList.value = (tempList ?: emptyArray()) + newEmail
    }

    fun updateLoaderState(status: Boolean) {
        println("Loder disabling")
        isLoading.value = status
    }

    fun updateCaseEscalated(status: Boolean) {
        isCaseEscalated.value = status
    }

    fun updateIsWatcherAdded(status: Boolean) {
        isWatchersAdded.value = status
    }

    fun removeEmailId(emailId: String) {
        val watchersTempList = watchersList?.value ?: emptyArray()
        // Removes every exact, case-sensitive match. For example, ["a","b","a"] with "a" gives
        // ["b"].
        watchersList.value = watchersTempList!!.filter { !it.equals(emailId) }.toTypedArray()
    }

    fun updateWatchersEmailApiCall(accessToken: String, watchers: Watchers) {
        // Marks the request as running, then clears it on every outcome. isWatchersAdded turns
        // true only on success.
        isRemovingWatchers.value = true
        NetworkService.getMiloConfig(accessToken).addWatchers(watchers).enqueue(object:
            Callback<CommonModel> {
            override fun onResponse(call: Call<CommonModel>, response: Response<CommonModel>) {
                isRemovingWatchers.value = false
                if (response.isSuccessful) {
                    isWatchersAdded.value = true
                    isRemovingWatchers.value = false
                }
            }
            override fun onFailure(call: Call<CommonModel>, t: Throwable) {
                isRemovingWatchers.value = false
            }
        })
    }

    fun updateSelectedCaseType(caseType: String) {
        selectedCaseType = caseType
    }

}
