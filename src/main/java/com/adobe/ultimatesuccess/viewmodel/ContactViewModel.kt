/*
 * Holds the contact screen's selected tab index and the members list for an organization.
 * fetchAdobeMembers enqueues the request and hands back the LiveData right away. Its callback
 * fills that LiveData later and clears isLoading.
 */
package com.adobe.ultimatesuccess.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.adobe.ultimatesuccess.model.AdobeMembersModel
import com.adobe.ultimatesuccess.networking.NetworkService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ContactViewModel: ViewModel() {
    /**
     * Compose state, so changes recompose readers directly without LiveData.
     */
    var selectedIndex by mutableIntStateOf(0)
    val isLoading = MutableLiveData<Boolean>()

    var adobeMembersList = MutableLiveData<List<AdobeMembersModel>>()

    /**
     * Does not set isLoading to true, but clears it on every outcome.
     */
    fun fetchAdobeMembers(accessToken: String, orgID: String): LiveData<List<AdobeMembersModel>>{
        NetworkService.getAdobeMembersList(accessToken).getAdobeMembers(orgID).enqueue(object: Callback<List<AdobeMembersModel>> {
            override fun onResponse(call: Call<List<AdobeMembersModel>>, response: Response<List<AdobeMembersModel>>) {
                updateLoaderState(false)
                // Posts the body without checking for success. For an error response Retrofit
                // gives a null body, so observers then receive null.
                adobeMembersList.postValue(response.body())

            }
            override fun onFailure(call: Call<List<AdobeMembersModel>>, t: Throwable) {
                updateLoaderState(false)
            }
        })
        // Returned before the response arrives, so callers must observe it rather than read it at
        // once.
        return adobeMembersList
    }

    fun updateSelectedIndex(index: Int) {
        selectedIndex = index
    }

    fun updateLoaderState(status: Boolean) {
        isLoading.value = status
    }
}
