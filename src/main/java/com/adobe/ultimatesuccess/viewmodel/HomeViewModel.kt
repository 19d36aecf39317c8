/*
 * Loads the organizations visible to the access token into one LiveData that observers watch for
 * the result.
 */
package com.adobe.ultimatesuccess.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.adobe.ultimatesuccess.model.Organizations
import com.adobe.ultimatesuccess.networking.NetworkService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeViewModel: ViewModel() {
    val organizations = MutableLiveData<Array<Organizations>>()
    fun getAllOrganizations(accessToken: String){
        NetworkService.getJilRepositories(accessToken).getOrganizations().enqueue(object: Callback<Array<Organizations>> {
            override fun onResponse(call: Call<Array<Organizations>>, response: Response<Array<Organizations>>) {
                // Published whether or not the response succeeded. Retrofit gives a null body for
                // error responses, so observers see null both here and on failure.
                organizations.value = response.body()
            }

            override fun onFailure(call: Call<Array<Organizations>>, t: Throwable) {
                organizations.value = null
            }
        })
    }
}
