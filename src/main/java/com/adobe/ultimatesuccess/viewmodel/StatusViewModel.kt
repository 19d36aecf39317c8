/*
 * Loads a product status list and a jump token through asynchronous Retrofit calls and publishes
 * each reply into a LiveData field that callers observe. getProductStatusAccessToken chains two
 * requests: it first obtains an access token with a client-credentials grant, then passes that
 * token to fetchAdobeProductsStatus. The fetch methods return the same LiveData object held in
 * their field, so repeated calls overwrite a single observable. Every completion, whether success,
 * null body or failure, sets isLoading to false; failures publish nothing else.
 */
package com.adobe.ultimatesuccess.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.adobe.ultimatesuccess.model.AdobeProductsStatusModel
import com.adobe.ultimatesuccess.model.JumpToken
import com.adobe.ultimatesuccess.model.StatusProductAccessToken
import com.adobe.ultimatesuccess.networking.NetworkService

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class StatusViewModel : ViewModel() {
    val isLoading = MutableLiveData<Boolean>()
    /**
     * The fetch methods return whatever object this var holds at call time, so replacing the field
     * would leave earlier observers attached to the old instance.
     */
    var adobeProductsStatusList = MutableLiveData<AdobeProductsStatusModel>()
    var subscribeJumpTokenUrl = MutableLiveData<JumpToken>()
    /**
     * get Adobe Products Status list
     */
    fun fetchAdobeProductsStatus(accessToken: String, identifierID: String, fromSource: String): LiveData<AdobeProductsStatusModel> {
        val call = NetworkService.getAdobeProductsStatusList(accessToken).getAdobeProductsStatus(identifierID, fromSource)
        call.enqueue(object : Callback<AdobeProductsStatusModel> {
            override fun onResponse(call: Call<AdobeProductsStatusModel>, response: Response<AdobeProductsStatusModel>) {
                // A non-2xx reply still arrives here with a null body, which is posted as null.
                // postValue delivers later on the main thread, so isLoading can turn false before
                // this value reaches observers.
                adobeProductsStatusList.postValue(response.body())
                updateLoaderState(false)
            }

            override fun onFailure(call: Call<AdobeProductsStatusModel>, t: Throwable) {
                updateLoaderState(false)
            }
        })
        // Returned before the request completes; the value arrives through the callback.
        return adobeProductsStatusList
    }

    /**
     * get an access token with client credentials, then fetch the products status with it
     */
    fun getProductStatusAccessToken(identifierID: String, fromSource: String) {
        NetworkService.getValidStatusAccessToken().getStatusAccesstoken(
            "YOUR_CLIENT_ID",
            "YOUR_CLIENT_SECRET",
            "client_credentials",
            "AdobeID, openid, read_organizations, additional_info.projectedProductContext, additional_info.roles, adobeio_api, read_client_secret, manage_client_secrets, creative_cloud, gnav, additional_info.company, additional_info.ownerOrg, org.read"
        ).enqueue(
            object : Callback<StatusProductAccessToken> {
                override fun onResponse(call: Call<StatusProductAccessToken>, response: Response<StatusProductAccessToken>) {
                    val authToken = response.body()
                    // A null body, as from a non-2xx reply, and a body without a token both end
                    // loading here without fetching the status.
                    if (authToken?.accessToken != null) {
                        val accessToken: String = authToken.accessToken
                        // The returned LiveData is ignored; results reach observers through
                        // adobeProductsStatusList, and that call clears the loader when it
                        // completes.
                        fetchAdobeProductsStatus(accessToken, identifierID, fromSource)
                    } else {
                        updateLoaderState(false)
                    }
                }

                override fun onFailure(call: Call<StatusProductAccessToken>, t: Throwable) {
                    updateLoaderState(false)
                }
            }

        )
    }

    /**
     * get Jumptoken data
     */
    fun fetchJumpToken(accessToken: String, targetClientID: String, targetResponseType: String, targetUri: String): LiveData<JumpToken> {
        val call = NetworkService.getSubscribeJumpToken(accessToken).getExperienceLeagueJumpToken(targetClientID, targetResponseType, targetUri)
        call.enqueue(object : Callback<JumpToken> {
            override fun onResponse(call: Call<JumpToken>, response: Response<JumpToken>) {
                // Unlike the status list, this uses a direct set, so the value is visible before
                // isLoading turns false.
                subscribeJumpTokenUrl.value = response.body()
                updateLoaderState(false)
            }

            override fun onFailure(call: Call<JumpToken>, t: Throwable) {
                updateLoaderState(false)
            }
        })
        return subscribeJumpTokenUrl
    }

    /**
     * update loader state
     */
    fun updateLoaderState(status: Boolean) {
        // A direct set requires the main thread, which holds here because Retrofit on Android runs
        // its callbacks there.
        isLoading.value = status
    }
}
