/*
 * Fetches support entitlements for an identifier and keeps the whole response in listProducts,
 * with isLoading marking the request. The loader is only cleared here; setting it to true is left
 * to callers through updateLoaderState.
 */
package com.adobe.ultimatesuccess.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.adobe.ultimatesuccess.model.SupportEntitlementsResponse
import com.adobe.ultimatesuccess.networking.NetworkService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProductViewModel: ViewModel() {
    var listProducts = MutableLiveData<SupportEntitlementsResponse>()
    val isLoading = MutableLiveData<Boolean>()

    fun getAllProducts(accessToken: String, identifier: String) {
        NetworkService.getMilosesConfig(accessToken)
            .getSupportEntitlementsV1(identifier, "IMS")
            .enqueue(object :
                Callback<SupportEntitlementsResponse> {
                override fun onResponse(
                    call: Call<SupportEntitlementsResponse>, response: Response<SupportEntitlementsResponse>) {
                    if (response.isSuccessful) {
                        // Prints the entitlement count of the first org when one is present and
                        // has entitlements.
                        response.body()?.orgs?.firstOrNull()?.product_entitlements?.let { println(it.size) }
                        // Non-success responses leave listProducts as it was.
                        listProducts.value = response.body()
                    }
                    // The loader is cleared for every response, successful or not, and on
                    // failure.
                    updateLoaderState(false)
                }

                override fun onFailure(call: Call<SupportEntitlementsResponse>, t: Throwable) {
                    updateLoaderState(false)
                }
            })
    }

    fun updateLoaderState(status: Boolean) {
        isLoading.value = status
    }

}
